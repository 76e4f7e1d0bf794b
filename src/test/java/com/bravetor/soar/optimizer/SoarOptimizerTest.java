/*
 * Runs the optimizer's command line on the example ELF image, sends its output to a fresh
 * temporary directory, then reads the produced object back with the ELF reader and checks what
 * changed. The helpers chain together: run builds the argument line and read parses a file. symbol
 * and area find the soar.workarea section by name, and tableWord and calls read the slot words and
 * the call relocations out of that section. Tests that change a System property or System.err
 * restore it in a finally block, because both are global to the JVM that all tests share.
 */
package com.bravetor.soar.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravetor.util.DefaultByteArrayPool;
import com.is2t.elf.Address;
import com.is2t.elf.Section;
import com.is2t.elf.model.ElfFile;
import com.is2t.elf.model.ElfSymbol;
import com.is2t.elf.model.ProgramSection;
import com.is2t.elf.model.Relocation;
import com.is2t.elf.model.TableEntry;
import com.is2t.elf.reader.ElfReader;
import com.is2t.elf.writer.ElfWriter;
import com.is2t.product.error.ErrorHandler;
import com.is2t.util.ByteReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/** The jobs of the optimizer, run from its command line on the example image. */
class SoarOptimizerTest {

	static final String IMAGE = "examples/image.o";
	/**
	 * Table words and map values are expected relative to this offset. A slot holds a code offset
	 * minus 0x20, and the map gives the S1 base as 0x20, or as 0x1020 once the sections sit at
	 * 0x1000.
	 */
	static final int AREA = 0x20;

	@TempDir
	Path dir;

	int run(String... arguments) {
		// Puts -o first so every output lands in the temporary directory. A later -o, as in the
		// error test, is expected to win, since that run reports that it cannot write under
		// dir/file.
		ArrayList<String> line = new ArrayList<>(List.of("-o", dir.toString()));
		line.addAll(List.of(arguments));
		// The exit status is expected to be 0 on success and 1 after an error message on
		// System.err.
		return SoarOptimizer.run(line.toArray(new String[0]));
	}

	static ElfFile read(Path file) throws Exception {
		return new ElfReader(new DefaultByteArrayPool(4)).read(file.toString(), Files.readAllBytes(file));
	}

	static ElfSymbol symbol(ElfFile elf, String name) {
		ElfSymbol symbol = AbstractSoarGenerator.findSymbol(elf, name);
		// This check runs only when Java assertions are enabled; its message is the missing name.
		assert symbol != null : name;
		return symbol;
	}

	static ProgramSection area(ElfFile elf) {
		return (ProgramSection) symbol(elf, "soar.workarea").getSection();
	}

	static int tableWord(ElfFile elf, int slot) {
		// Each slot is a 4-byte word counted from soar.table inside the workarea data, so slot 5
		// lies 20 bytes past the table symbol.
		return (int) ByteReader.readLong(area(elf).data, symbol(elf, "soar.table").offset + 4 * slot, 4, true);
	}

	/** The names of the relocations at the calls of {@code A.compute}. */
	static List<String> calls(ElfFile elf) {
		// Clears the low bit that ARM function symbols carry for Thumb, which gives the byte
		// offset where the code starts.
		int code = symbol(elf, "V-p/A-compute(I[[Ljava/lang/String;)-[I").offset & ~1;
		ArrayList<String> names = new ArrayList<>();
		for (TableEntry entry : area(elf).rela.entries) {
			// Only relocations in the first 12 bytes of A.compute count. They come out in the
			// order of the relocation table, which the reader sorts by offset.
			if (entry.offset >= code && entry.offset < code + 12) {
				names.add(new String(((Relocation) entry).symbol.name));
			}
		}
		return names;
	}

	@Test
	void optimizesTheImageIntoARelocatableObject() throws Exception {
		assertEquals(0, run(IMAGE));
		ElfFile in = read(Path.of(IMAGE));
		ElfFile out = read(dir.resolve("image.o"));
		assertEquals(40, area(in).getSize() - area(out).getSize()); // the empty method and the trampoline
		assertEquals(40, out.machine);
		// Table slots: Object.<init>, I.run, A.compute, A.<init>, A.helper, B.work, B.tramp, B.ping, B.pong
		String[] codes = { "M-java/lang/Object-<init>()-V", null, "V-p/A-compute(I[[Ljava/lang/String;)-[I",
				"M-java/lang/Object-<init>()-V", null, "V-p/B-work()-V", "V-p/B-work()-V", "M-p/B-ping()-V", "M-p/B-pong()-V" };
		for (int slot = 0; slot < codes.length; slot++) {
			// A null slot is expected to hold 0. Every other slot holds its target's code offset
			// minus AREA; slot 6 of B.tramp, for example, holds B.work's.
			assertEquals(codes[slot] == null ? 0 : symbol(out, codes[slot]).offset - AREA, tableWord(out, slot));
		}
		// The tramp symbol is kept, but it now sits on B.work's code.
		assertEquals(symbol(out, "V-p/B-work()-V").offset, symbol(out, "M-p/B-tramp()-V").offset);
		// The code, symbols and relocations of A.compute moved up by the 20-byte block of A.<init>.
		assertEquals(symbol(in, "V-p/A-compute(I[[Ljava/lang/String;)-[I").offset - 20,
				symbol(out, "V-p/A-compute(I[[Ljava/lang/String;)-[I").offset);
		assertEquals(List.of("M-p/A-<init>()-V", "M-p/B-tramp()-V", "M-p/A-helper()-V"), calls(out));
		// Without -source and -map, no header or map file is written.
		assertFalse(Files.exists(dir.resolve("image.h")));
		assertFalse(Files.exists(dir.resolve("image.map")));
	}

	@Test
	void compactBuilderPacksBlocksAtTwoBytes() throws Exception {
		try {
			// Builder kind 1 is expected to place B.ping only 2 bytes after the start of B.work.
			// Kind 2 is expected to stop the run with an AssertionError rather than return an exit
			// status.
			System.setProperty("soar-o.builder.kind", "1");
			assertEquals(0, run(IMAGE));
			ElfFile out = read(dir.resolve("image.o"));
			assertEquals(symbol(out, "V-p/B-work()-V").offset + 2, symbol(out, "M-p/B-ping()-V").offset);
			System.setProperty("soar-o.builder.kind", "2");
			assertThrows(AssertionError.class, () -> run(IMAGE));
		} finally {
			// Cleared here so that the other tests in the same JVM use the default builder.
			System.clearProperty("soar-o.builder.kind");
		}
	}

	@Test
	void writesTheHeaderOfTheTableWords() throws Exception {
		assertEquals(0, run("-source", IMAGE));
		ElfFile out = read(dir.resolve("image.o"));
		HashMap<String, Integer> defines = new HashMap<>();
		for (String line : Files.readAllLines(dir.resolve("image.h"))) {
			// Each header line is expected as space-separated words, with the name second and a
			// value third that Integer.decode accepts, hex included.
			String[] words = line.split(" ");
			defines.put(words[1], Integer.decode(words[2]));
		}
		assertEquals(5, defines.size());
		// A define name is the symbol name with '-', '/', '(' and ')' turned into '_', so
		// "V-p/B-work()-V" becomes V_p_B_work___V.
		assertEquals(tableWord(out, 5), defines.get("V_p_B_work___V"));
		assertEquals(symbol(out, "M-p/B-pong()-V").offset - AREA, defines.get("M_p_B_pong___V"));
	}

	@Test
	void postProcessingPointsCallsAtTheCodeThatRuns() throws Exception {
		assertEquals(0, run("-post", IMAGE));
		// With -post, the calls to A.<init> and B.tramp are expected to point at what slots 3 and
		// 6 hold, which are Object.<init> and B.work.
		assertEquals(List.of("M-java/lang/Object-<init>()-V", "V-p/B-work()-V", "M-p/A-helper()-V"),
				calls(read(dir.resolve("image.o"))));
	}

	@Test
	void writesTheMapOfTheObject() throws Exception {
		assertEquals(0, run("-map", IMAGE));
		ElfFile out = read(dir.resolve("image.o"));
		NodeList symbols = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve("image.map").toFile())
				.getElementsByTagName("symbol");
		HashMap<String, String> values = new HashMap<>();
		for (int i = 0; i < symbols.getLength(); i++) {
			// A repeated name keeps its last value, so the count of 11 counts distinct names.
			values.put(((Element) symbols.item(i)).getAttribute("name"), ((Element) symbols.item(i)).getAttribute("value"));
		}
		assertEquals(11, values.size());
		// Map values are expected as lowercase hex without padding, equal to the symbol's offset.
		assertEquals("0x" + Integer.toHexString(symbol(out, "T-A-[[I").offset), values.get("T_A___I"));
		assertEquals("0x20", values.get("__icetea___6text_6soar_6S1__Base"));
	}

	@Test
	void mapsSectionsAtNonZeroAddresses() throws Exception {
		ElfFile image = read(Path.of(IMAGE));
		for (Section section : image.sections) {
			// Moves every section to 0x1000, so map values must include that address.
			section.address = new Address(0x1000);
		}
		Path moved = dir.resolve("moved.o");
		try (FileOutputStream out = new FileOutputStream(moved.toFile())) {
			ElfWriter writer = new ElfWriter(new DefaultByteArrayPool(4), new ErrorHandler());
			// Keeps the names of local symbols, which this writer otherwise writes as empty, so
			// that the optimizer can still find them by name.
			writer.setTemporarySymbolNames(true);
			writer.write(image, out);
		}
		assertEquals(0, run("-map", moved.toString()));
		assertTrue(Files.readString(dir.resolve("moved.map")).contains("name=\"__icetea___6text_6soar_6S1__Base\" value=\"0x1020\""));
	}

	@Test
	void errorsAreReportedAndFailTheRun() throws Exception {
		byte[] image = Files.readAllBytes(Path.of(IMAGE));
		// Keeps only the first 200 bytes, so reads past them fail as cut short.
		Files.write(dir.resolve("short.o"), java.util.Arrays.copyOf(image, 200));
		Files.writeString(dir.resolve("text.o"), "not an object");
		// ISO-8859-1 maps each byte to one char and back, and both names have 13 characters. Only
		// the symbol name changes, and every offset in the file stays valid.
		String bytes = new String(image, "ISO-8859-1").replace("soar.workarea", "soar.workzone");
		Files.write(dir.resolve("noarea.o"), bytes.getBytes("ISO-8859-1"));
		// An ordinary file named "file", so -o dir/file cannot serve as a directory.
		Files.writeString(dir.resolve("file"), "");
		// Runs pair with messages by index; the empty run lacks the input file name.
		String[][] runs = { {}, { "missing.o" }, { dir + "/text.o" }, { dir + "/short.o" }, { dir + "/noarea.o" },
				{ "-o", dir + "/file", IMAGE } };
		String[] messages = { "missing sharedObjectFilename", "file not found: missing.o", "not an ELF32 little-endian",
				"cut short", "missing symbol soar.workarea", "cannot write " + dir + "/file/image.o" };
		PrintStream err = System.err;
		try {
			for (int i = 0; i < runs.length; i++) {
				ByteArrayOutputStream printed = new ByteArrayOutputStream();
				System.setErr(new PrintStream(printed));
				assertEquals(1, run(runs[i]), messages[i]);
				assertTrue(printed.toString().contains(messages[i]), printed::toString);
			}
		} finally {
			System.setErr(err);
		}
		try (var files = Files.list(dir)) {
			// No failing run may leave an image.o in the temporary directory.
			assertEquals(0, files.filter(file -> file.toString().endsWith("image.o")).count());
		}
	}
}
