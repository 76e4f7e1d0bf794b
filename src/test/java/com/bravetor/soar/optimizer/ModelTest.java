/*
 * Tests the model against the example image. Before each test it loads the image into a fresh
 * MemoryLayout; the helpers then look up symbols by name and turn them into regions, fields and
 * types through the optimizer. The tests cover descriptor parsing, symbol lookup, member lookup
 * through other classes, the loader's body shapes and blocks, call resolution, the layout that
 * drops blocks, and the relocation and region checks. JUnit creates a new instance for each test,
 * so the dropped blocks and the stripSymbols change stay within their own test.
 */
package com.bravetor.soar.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravetor.soar.optimizer.linker.Layout;
import com.bravetor.soar.optimizer.model.FieldRegion;
import com.bravetor.soar.optimizer.model.LayoutSection;
import com.bravetor.soar.optimizer.model.MemoryEntry;
import com.bravetor.soar.optimizer.model.MemoryLayout;
import com.bravetor.soar.optimizer.model.MemoryRegion;
import com.bravetor.soar.optimizer.model.MemoryRegion.Kind;
import com.bravetor.soar.optimizer.model.type.ArrayType;
import com.bravetor.soar.optimizer.model.type.ClassName;
import com.bravetor.soar.optimizer.model.type.FieldRef;
import com.bravetor.soar.optimizer.model.type.MethodRef;
import com.bravetor.soar.optimizer.model.type.ParameterType;
import com.bravetor.soar.optimizer.model.type.PrimitiveType;
import com.bravetor.soar.optimizer.session.LinkContext;
import com.is2t.elf.model.ElfSymbol;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The model's calls on the example image, loaded as the program loads it. */
class ModelTest {

	/**
	 * Symbol names of the image: a leading tag, the class path, the member with its parameters,
	 * and the return descriptor, joined by '-'.
	 */
	static final String INIT = "M-java/lang/Object-<init>()-V";
	static final String EMPTY = "M-p/A-<init>()-V";
	static final String COMPUTE = "V-p/A-compute(I[[Ljava/lang/String;)-[I";
	static final String TRAMPOLINE = "M-p/B-tramp()-V";
	static final String WORK = "V-p/B-work()-V";

	SoarOptimizer optimizer = new SoarOptimizer(new SoarOptimizer.FileOutputProvider(SoarOptimizerTest.IMAGE));
	MemoryLayout state = new MemoryLayout();

	@BeforeEach
	void load() {
		optimizer.getContext().sharedObjectFilename = SoarOptimizerTest.IMAGE;
		optimizer.loadSharedObject(state);
		// Fails the test at once if loading reported an error, before any lookup runs.
		assertFalse(optimizer.getErrorHandler().hasFailed());
	}

	ElfSymbol symbol(String name) {
		ElfSymbol symbol = AbstractSoarGenerator.findSymbol(optimizer.sharedObject, name);
		assert symbol != null : name;
		return symbol;
	}

	MemoryRegion method(String name) {
		return state.getMethod(optimizer.toMethodRef(symbol(name)));
	}

	FieldRegion field(String name) {
		FieldRef field = optimizer.toFieldRef(symbol(name));
		// Looks the field up in the section of the class that its descriptor names.
		return state.getSection(field.getClassName()).getField(field);
	}

	LayoutSection type(String path) {
		return state.getSection(name(path));
	}

	ClassName name(String path) {
		return optimizer.splitPath(path.getBytes(), 0, path.length());
	}

	@Test
	void parsesDescriptors() {
		ClassName string = name("java/lang/String");
		// The path splits into three parts, which toString joins back with '/'.
		assertEquals(3, string.toString().split("/").length);
		assertEquals(name("p/A"), optimizer.toSignature(symbol("T-L-p/A")));
		assertEquals(new ArrayType(PrimitiveType.INT, 2), optimizer.toSignature(symbol("T-A-[[I")));
		// 21 is the length of the whole descriptor: three '[' and the 18 bytes of
		// Ljava/lang/String;, giving three dimensions.
		assertEquals(new ArrayType(string, 3), optimizer.parseArrayType("[[[Ljava/lang/String;".getBytes(), 0, 21));
		// The match below passes only if toBytes yields the same pooled array the parser interned,
		// since isSameMember compares names by identity.
		MethodRef compute = new MethodRef(name("p/A"), optimizer.toBytes("compute"),
				new ParameterType[] { PrimitiveType.INT, new ArrayType(string, 2) }, new ArrayType(PrimitiveType.INT, 1));
		MethodRef parsed = optimizer.toMethodRef(symbol(COMPUTE));
		// COMPUTE is declared on p/A, takes an int and a String[][], and returns int[].
		assertTrue(parsed.isSameMember(compute));
		assertEquals(name("p/A"), parsed.getClassName());
		assertFalse(parsed.isSameMember(optimizer.toMethodRef(symbol(WORK))));
		FieldRef count = optimizer.toFieldRef(symbol("S-p/I-COUNT-I"));
		assertTrue(count.isSameMember(new FieldRef(name("p/I"), optimizer.toBytes("COUNT"), PrimitiveType.INT)));
		assertTrue(AbstractSoarGenerator.isStaticSignature(symbol("S-p/I-COUNT-I")));
		assertTrue(AbstractSoarGenerator.isInstanceSignature(symbol("I-p/A-value-J")));
		assertTrue(AbstractSoarGenerator.isVirtualSignature(symbol(WORK)));
		assertTrue(AbstractSoarGenerator.isMethodSignature(symbol(INIT)));
		assertTrue(AbstractSoarGenerator.isArraySignature(symbol("T-A-[[I")));
		assertFalse(AbstractSoarGenerator.isArraySignature(symbol("T-L-p/A")));
		assertFalse(AbstractSoarGenerator.isTypeSignature(symbol(INIT)));
	}

	@Test
	void findsSymbols() {
		assertEquals(0x20, symbol("soar.workarea").offset);
		// A prefix of an existing name is not found, so lookup matches whole names.
		assertNull(AbstractSoarGenerator.findSymbol(optimizer.sharedObject, "soar.work"));
	}

	@Test
	void findsMembersThroughTheInheritance() {
		MethodRef computeOnB = (MethodRef) optimizer.parseDescriptor("V-p/B-compute(I[[Ljava/lang/String;)-[I".getBytes());
		// Asked on p/B, the lookup returns the very region that was loaded for p/A.
		assertSame(method(COMPUTE), AbstractSoarGenerator.findMethod(state, type("p/B"), computeOnB));
		MemoryRegion run = method("V-p/I-run()-V");
		// run is declared on p/I and is found from both p/A and p/B.
		assertSame(run, AbstractSoarGenerator.findMethod(state, type("p/A"), (MethodRef) optimizer.parseDescriptor("V-p/A-run()-V".getBytes())));
		assertSame(run, AbstractSoarGenerator.findMethod(state, type("p/B"), (MethodRef) optimizer.parseDescriptor("V-p/B-run()-V".getBytes())));
		FieldRef countOnB = (FieldRef) optimizer.parseDescriptor("S-p/B-COUNT-I".getBytes());
		assertSame(field("S-p/I-COUNT-I"), AbstractSoarGenerator.findField(state, type("p/B"), countOnB));
		assertNull(AbstractSoarGenerator.findField(state, type("p/B"), (FieldRef) optimizer.parseDescriptor("S-p/B-NONE-I".getBytes())));
	}

	@Test
	void loaderFindsBodiesHeadersAndBlocks() {
		assertEquals(Kind.EMPTY, method(EMPTY).getBodyShape().getKind());
		assertEquals(Kind.NONE, method(COMPUTE).getBodyShape().getKind());
		MemoryRegion.DirectSubcall trampoline = (MemoryRegion.DirectSubcall) method(TRAMPOLINE).getBodyShape();
		assertSame(method(WORK), state.resolveMethod(trampoline.getTarget()));
		// INIT's header is one 16-byte unit, so its symbol sits 16 bytes into its block at 0x80,
		// which leaves 4 of the block's 20 bytes for code; COMPUTE has no header.
		assertEquals(1, method(INIT).getOffset().getUnitCount());
		assertEquals(0, method(COMPUTE).getOffset().getUnitCount());
		assertEquals(0x80, method(INIT).block.getAddress());
		assertEquals(20, method(INIT).block.getSize());
		// Eight blocks, with code and field data mixed; index 3 holds the static field's data.
		assertEquals(8, state.getBlocks().size());
		assertFalse(state.getBlocks().get(3).isCode()); // the static field
		// helper's symbol has no section; run's has a size of 0, and run has no block.
		assertTrue(method("M-p/A-helper()-V").isNative());
		assertTrue(method("V-p/I-run()-V").isAbstract());
		assertNull(method("V-p/I-run()-V").block);
	}

	@Test
	void resolvesCallsToTheCodeThatRuns() {
		// EMPTY has no direct resolution, yet a call to it resolves to INIT, and a call to
		// TRAMPOLINE goes on to WORK.
		assertNull(AbstractSoarGenerator.resolveDirect(state, method(EMPTY)));
		assertSame(method(INIT), optimizer.resolveCall(state, method(EMPTY)));
		assertSame(method(WORK), optimizer.resolveCall(state, method(TRAMPOLINE)));
		assertSame(method("M-p/B-ping()-V"), AbstractSoarGenerator.resolveDirect(state, method("M-p/B-ping()-V")));
		assertSame(method("M-p/B-pong()-V"), AbstractSoarGenerator.resolveDirect(state, method("M-p/B-pong()-V")));
	}

	@Test
	void layoutDropsTheCodeThatNothingRuns() {
		// The context has no builder; the test expects compute to run on the state alone.
		new Layout(optimizer).compute(new LinkContext(state, null));
		// Two of the eight blocks are dropped, those of EMPTY and TRAMPOLINE.
		assertEquals(6, state.getBlocks().size());
		assertFalse(state.getBlocks().contains(method(EMPTY).block));
		assertFalse(state.getBlocks().contains(method(TRAMPOLINE).block));
		// EMPTY now links to INIT's block, so isIgnored is true for it; helper links to nothing.
		assertSame(method(INIT).block, method(EMPTY).getLink().target);
		assertTrue(method(EMPTY).isIgnored());
		assertFalse(method(COMPUTE).isIgnored());
		assertNull(method("M-p/A-helper()-V").getLink().target);
	}

	@Test
	void relocationRulesAndRegionChecks() {
		assertTrue(optimizer.isRelocated(state, (MemoryEntry) method(COMPUTE)));
		assertFalse(optimizer.isRelocated(state, (MemoryEntry) method(WORK)));
		// These pairs fix canRelocate's answers one by one: (4, 8) gives false, while (2, 10) and
		// (10, 11) give true.
		assertFalse(optimizer.canRelocate(10, 5));
		assertFalse(optimizer.canRelocate(4, 8));
		assertFalse(optimizer.canRelocate(2, 2));
		assertTrue(optimizer.canRelocate(2, 10));
		assertTrue(optimizer.canRelocate(10, 11));
		// With stripSymbols set, the pair (10, 11) turns false, so the option is read on each
		// call.
		optimizer.getContext().stripSymbols = true;
		assertFalse(optimizer.canRelocate(10, 11));
		assertSame(method(COMPUTE), optimizer.checkedEntry(method(COMPUTE)));
		// checkedEntry returns COMPUTE and throws IllegalArgumentException for TRAMPOLINE, whose
		// body is a direct subcall.
		assertThrows(IllegalArgumentException.class, () -> optimizer.checkedEntry(method(TRAMPOLINE)));
		FieldRegion count = field("S-p/I-COUNT-I");
		FieldRegion value = field("I-p/A-value-J");
		assertSame(count, optimizer.toStaticField(count));
		// toStaticField accepts only the static field, while requireValid takes the instance field
		// and rejects the static one.
		assertThrows(IllegalArgumentException.class, () -> optimizer.toStaticField(value));
		assertThrows(IllegalArgumentException.class, () -> optimizer.requireValid(count));
		assertSame(value, optimizer.requireValid(value));
	}
}
