package com.bravetor.soar.optimizer;

import com.core.log.Logger;
import com.is2t.elf.NamedElement;
import com.is2t.elf.Section;
import com.is2t.elf.model.ElfFile;
import com.is2t.elf.model.Label;
import com.is2t.elf.model.ProgramSection;
import com.is2t.elf.model.ElfSymbol;
import com.is2t.elf.model.SymbolTable;
import com.is2t.elf.model.TableEntry;
import com.is2t.elf.reader.ElfFormatException;
import com.is2t.elf.reader.ElfReader;
import com.is2t.elf.writer.ElfWriter;
import com.is2t.product.AbstractProduct;
import com.is2t.product.ProductContext;
import com.is2t.util.ByteArrays;
import com.is2t.util.ByteReader;
import com.bravetor.soar.optimizer.builder.BuildOptions;
import com.bravetor.soar.optimizer.builder.CompactElfBuilder;
import com.bravetor.soar.optimizer.builder.ElfBuilder;
import com.bravetor.soar.optimizer.builder.StandardElfBuilder;
import com.bravetor.soar.optimizer.linker.Layout;
import com.bravetor.soar.optimizer.linker.PostProcessor;
import com.bravetor.soar.optimizer.map.MapFileGenerator;
import com.bravetor.soar.optimizer.map.MapStage;
import com.bravetor.soar.optimizer.model.FieldRegion;
import com.bravetor.soar.optimizer.model.LayoutSection;
import com.bravetor.soar.optimizer.model.MemoryEntry;
import com.bravetor.soar.optimizer.model.MemoryLayout;
import com.bravetor.soar.optimizer.model.MemoryRegion;
import com.bravetor.soar.optimizer.model.StaticFieldRegion;
import com.bravetor.soar.optimizer.model.block.Block;
import com.bravetor.soar.optimizer.model.block.BlockEntry;
import com.bravetor.soar.optimizer.model.block.CodeBlock;
import com.bravetor.soar.optimizer.model.block.DataBlock;
import com.bravetor.soar.optimizer.model.type.ArrayType;
import com.bravetor.soar.optimizer.model.type.ClassName;
import com.bravetor.soar.optimizer.model.type.FieldRef;
import com.bravetor.soar.optimizer.model.type.MemberRef;
import com.bravetor.soar.optimizer.model.type.MethodRef;
import com.bravetor.soar.optimizer.model.type.ParameterType;
import com.bravetor.soar.optimizer.model.type.PrimitiveType;
import com.bravetor.soar.optimizer.model.type.TypeSignature;
import com.bravetor.soar.optimizer.output.CodeOutput;
import com.bravetor.soar.optimizer.output.DescriptorParser;
import com.bravetor.soar.optimizer.output.layout.CodeElement;
import com.bravetor.soar.optimizer.output.layout.DataElement;
import com.bravetor.soar.optimizer.output.layout.LayoutElement;
import com.bravetor.soar.optimizer.output.layout.LayoutModel;
import com.bravetor.soar.optimizer.output.layout.LayoutNode;
import com.bravetor.soar.optimizer.output.layout.SectionLayout;
import com.bravetor.soar.optimizer.session.LinkContext;
import com.bravetor.soar.optimizer.session.MethodLayoutInfo;
import com.bravetor.soar.optimizer.source.SourceOutput;
import com.bravetor.soar.optimizer.writer.SectionWriter;
import com.bravetor.soar.util.NameUtil;
import com.bravetor.soar.util.TypeTags;
import com.bravetor.util.ArraySet;
import com.bravetor.util.ByteArrayPool;
import com.bravetor.util.DefaultByteArrayPool;

import SOAR2O.lang.annotation.Nullable;
import ist.microjvm.RuntimeOptions;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public abstract class AbstractSoarGenerator extends AbstractProduct implements Logger {

	// Types tags
	private static final byte tagV = (byte) 'V';
	private static final byte tagI = (byte) 'I';
	private static final byte tagS = (byte) 'S';
	private static final byte tagM = (byte) 'M';
	private static final byte tagDash = (byte) '-';
	private static final byte tagT = (byte) 'T';
	private static final byte tagA = (byte) 'A';
	private static final byte tagL = (byte) 'L';
	private static final byte tagN = (byte) 'N';
	private final OutputProvider outputProvider;

	/** Byte buffers recycling pool. */
	protected final ByteArrayPool byteBuffers;

	/**
	 * Result of the file loading phase.
	 */
	@Nullable
	protected ElfFile sharedObject;

	/**
	 * Result of the linking phase.
	 */
	@Nullable
	protected Layout layout;

	private final DescriptorParser descriptorParser;

	private final int wordSize;

	private final RuntimeOptions runtimeOptions;

	@Nullable
	protected SectionLayout layoutInfo;

	/**
	 * Creates a generator.
	 *
	 */
	public AbstractSoarGenerator(OutputProvider outputProvider, int wordSize) {
		this.outputProvider = outputProvider;
		this.byteBuffers = new DefaultByteArrayPool(wordSize);
		this.descriptorParser = new DescriptorParser(this);
		this.wordSize = wordSize;
		this.runtimeOptions = new RuntimeOptions();
	}


	@Override
	protected ProductContext createContext() {
		return new OptimizerContext(this);
	}

	@Override
	public OptimizerContext getContext() {
		// The cast holds because createContext always creates an OptimizerContext.
		ProductContext generatorContext = super.getContext();
		assert generatorContext != null;
		return (OptimizerContext) generatorContext;
	}

	/**
	 * Each phase checks the error handler before the next one starts, so a failed load never
	 * reaches linking and a failed link never writes an output file. validateObject runs only
	 * inside an assert, so it is skipped when assertions are disabled.
	 */
	@Override
	public void generate() {
		// specific properties
		configureContext(getContext());

		// Link state
		MemoryLayout state = createLinkState();

		// Load object
		loadSharedObject(state);

		if (errorHandler.hasFailed()) {
			return;
		}

		ElfFile object = this.sharedObject;
		assert object != null;
		linkObject(state, object);

		if (errorHandler.hasFailed()) {
			return;
		}

		assert validateObject(object);

		// Generates the object file :
		writeObjectFile(object);
	}

	/**
	 * Configures the generator using the context properties.
	 *
	 * @param context
	 *            the context to configure the generator.
	 */
	protected void configureContext(OptimizerContext context) {
		// NOP by default
	}

	/**
	 * Validates the shared object before saving the result object file. To be
	 * overridden by target dependent implementation if needed.
	 *
	 * @param sharedObject
	 *            the object loaded.
	 * @return true if the object is valid, false otherwise.
	 */
	protected boolean validateObject(ElfFile sharedObject) {
		return true;
	}

	/**
	 * Creates an {@link MemoryLayout} compatible with the target.
	 *
	 * @return the created {@link MemoryLayout}.
	 */
	protected MemoryLayout createLinkState() {
		return new MemoryLayout();
	}

	/**
	 * Loads the shared object to link.
	 *
	 * @param state
	 *            the optimization state.
	 */
	protected void loadSharedObject(MemoryLayout state) {
		// A missing file name stops loading here. checkNotNull has already recorded the failure.
		String sharedObjectFile = checkNotNull(getContext().sharedObjectFilename, "sharedObjectFilename"); //$NON-NLS-1$
		if (errorHandler.hasFailed()) {
			return;
		}
		assert sharedObjectFile != null;

		ElfFile sharedObject = loadObject(new ElfReader(byteBuffers), sharedObjectFile);
		if (errorHandler.hasFailed()) {
			return;
		}
		assert sharedObject != null;
		this.sharedObject = sharedObject;

		// The loader populates the state first. It processes the object only if populating
		// reported no error.
		Loader loader = createLoader(sharedObjectFile, sharedObject);
		loader.populate(state);

		if (errorHandler.hasFailed()) {
			return;
		}
		loader.process(sharedObject);
	}

	/**
	 * Creates a loader specific to the target.
	 *
	 * @param sharedObjectFile
	 *            the shared object file name.
	 * @param sharedObject
	 *            the shared object.
	 *
	 * @return the configured loader.
	 */
	protected abstract Loader createLoader(String sharedObjectFile, ElfFile sharedObject);

	/**
	 * Links the shared object.
	 *
	 * @param state
	 *            the optimization state.
	 * @param sharedObject
	 *            the object to proceed.
	 */
	private void linkObject(MemoryLayout state, ElfFile sharedObject) {
		// The order of the steps below matters. The layout is computed before the section layout
		// is taken from the builder. Sections are laid out before they are written. The trailer is
		// appended before the session ends and the sections are closed. The build result is
		// applied only after the session is disposed.
		Layout layout = new Layout(this);
		this.layout = layout;
		ElfBuilder elfBuilder = createBuilder(sharedObject);

		LinkContext linkerSession = createLinkContext(state, elfBuilder);

		linkerSession.begin();

		layout.compute(linkerSession);

		layoutInfo = computeSection(elfBuilder);

		preBuild(elfBuilder);

		layoutSections(state, linkerSession, elfBuilder);

		writeSections(state, sharedObject, elfBuilder, linkerSession);

		// The trailer is appended after all sections are written and before the session ends.
		elfBuilder.append(BuildOptions.TRAILER, 4, null);

		linkerSession.end();

		elfBuilder.closeSections();

		postBuild(elfBuilder);

		linkerSession.dispose();

		applyBuildStage(elfBuilder);

		// Assign the ELF machine depending on the target kind
		sharedObject.machine = getTargetKind();

		// Post passes run last, after the machine field is set, so they see the final object.
		runPostPasses(state, linkerSession, sharedObject, elfBuilder);

		layout.release();
	}

	/**
	 * Computes the layout of the sections handled by the given builder.
	 */
	protected abstract SectionLayout computeSection(ElfBuilder elfBuilder);

	/**
	 * Extracts the bytes found between the builder start and end points, with the
	 * related symbols and relocations.
	 *
	 * @param builder the builder holding the section
	 * @param stripObject whether the extracted data is removed from the object
	 * @return the information related to the extracted section
	 */
	protected final SectionLayout extractSection(ElfBuilder builder, boolean stripObject) {
		// The extracted range runs from the start point to the end point of one program section.
		// The end point must be the end of that section's data. For example, offset 100 and limit
		// 160 in a 160-byte section extract 60 bytes. Stripping then keeps the first 100 bytes.
		Label start = builder.getStartPoint();
		Label end = builder.getEndPoint();
		ProgramSection section = toProgramSection(start);
		assert section == toProgramSection(end);

		final int offset = start.offset;
		final int limit = end.offset;
		int srcLength = section.getSize();
		final int length = limit - offset;
		// The extracted part must be the tail of the section. Stripping keeps only the bytes
		// before the start offset.
		assert srcLength == limit;

		// Extract section bytes
		byte[] sectionBytes = new byte[length];
		System.arraycopy(section.data, offset, sectionBytes, 0, sectionBytes.length);

		// extract symbol table
		BuildOptions.SymbolTables pair = builder.getSymbolTables(section);
		SymbolTable symtab = pair.symtab;
		// The symbols and relocations returned here keep their own offsets, which are absolute
		// within the section. The start offset is stored alongside them in the result.
		TableEntry[] symtabMembers = collectSymbols(offset, symtab);

		// extracts relocation table
		SymbolTable rela = pair.rela;
		TableEntry[] relaMembers = collectSymbols(offset, rela);

		if (stripObject) {
			// newLength always equals the start offset here, because srcLength equals limit.
			int newLength = srcLength - length;

			// Strip section bytes
			byte[] newSectionBytes = new byte[newLength];
			System.arraycopy(section.data, 0, newSectionBytes, 0, newSectionBytes.length);
			section.data = newSectionBytes;

			trimSymbols(symtab, symtabMembers);
			trimSymbols(rela, relaMembers);
		}

		return new SectionLayout(sectionBytes, symtabMembers, relaMembers, offset);
	}

	/**
	 * Removes section symbols from the end of the symbol table
	 */
	private void trimSymbols(@Nullable SymbolTable symtab, final TableEntry[] symbolsToRemove) {
		// This drops as many entries from the end of the table as were collected. It matches the
		// collected symbols only because collectSymbols returns a tail of an offset-ordered table.
		// A null table can have no collected symbols.
		if (symtab != null) {
			int newSymTabLength = symtab.entries.length - symbolsToRemove.length;
			TableEntry[] newSymbols = new TableEntry[newSymTabLength];
			System.arraycopy(symtab.entries, 0, newSymbols, 0, newSymTabLength);
			symtab.entries = newSymbols;

		} else {
			assert symbolsToRemove.length == 0;
		}
	}

	/**
	 * Returns symbols related to the section from startPoint
	 *
	 * @param startPoint the bytecode offset of the first section byte
	 * @param symtab the symbol table to filter
	 * @return the filtered symbols
	 */
	private TableEntry[] collectSymbols(final int startPoint,
			@Nullable SymbolTable symtab) {
		// Every entry at or past startPoint is kept. For a null table the result is an empty
		// array, never null.
		ArrayList<TableEntry> list = new ArrayList<>();
		if (symtab != null) {
			boolean inSection = false;
			for (TableEntry symbol : symtab.entries) {
				if (symbol.offset >= startPoint) {
					inSection = true;
					list.add(symbol);
				} else {
					// symbols are expected in ascending offset order
					assert inSection == false;
				}
			}
		}
		return list.toArray(new TableEntry[list.size()]);
	}

	/**
	 * Instantiates the object builder depending on the runtime options.
	 *
	 * @param sharedObject
	 *            the loaded shared object.
	 * @return the created builder.
	 */
	protected ElfBuilder createBuilder(ElfFile sharedObject) {
		ElfBuilder elfBuilder;
		// Only kinds 0 and 1 are accepted. Any other value from the runtime options ends the build
		// with an AssertionError.
		switch (runtimeOptions.getBuilderKind()) {
		case 0:
			elfBuilder = new StandardElfBuilder(this, sharedObject);
			break;
		case 1:
			elfBuilder = new CompactElfBuilder(this, sharedObject);
			break;
		default:
			throw new AssertionError();
		}
		return elfBuilder;
	}

	protected void runPostPasses(final MemoryLayout state, LinkContext linkerSession, ElfFile sharedObject, BuildOptions elfBuilder) {
		if (getContext().isPostProcessEnabled()) {
			new PostProcessor(this, linkerSession, state, sharedObject).run();
		}

		if (isCodeGenerated()) {
			writeGeneratedFile(createOutputFormat(state, linkerSession));
		}

		if (getContext().mapGenerated) {
			MapFileGenerator map = new MapFileGenerator(this, elfBuilder);
			map.initialize(state, linkerSession, sharedObject);
			writeGeneratedFile(map);
		}
	}

	/**
	 * Hands the listener every symbol of the loaded object.
	 */
	public void addSymbolListener(MapStage listener) {
		ElfFile object = sharedObject;
		assert object != null;
		for (ElfSymbol symbol : object.symbols) {
			listener.registerSymbol(symbol);
		}
	}

	/**
	 * Creates the output used to generate the additional file.
	 *
	 */
	protected CodeOutput createOutputFormat(MemoryLayout state, LinkContext linkerSession) {
		return new SourceOutput(this, state, linkerSession);
	}

	/**
	 * Returns {@code true} if the additional file has to be generated.
	 */
	public boolean isCodeGenerated() {
		return getContext().codeGenerated;
	}

	/**
	 * Called before the sections are laid out. Does nothing by default.
	 *
	 * @param elfBuilder
	 *            the elf builder.
	 */
	protected void preBuild(BuildOptions elfBuilder) {
		// Nothing by default
	}

	/**
	 * Called once the sections are closed. Does nothing by default.
	 *
	 * @param elfBuilder
	 *            the elf builder.
	 */
	protected void postBuild(BuildOptions elfBuilder) {
		// Nothing by default
	}

	/**
	 * Returns the machine architecture for the object header.
	 *
	 * @return the machine architecture.
	 */
	protected abstract int getTargetKind();

	/**
	 * Lays out the blocks of the state between the builder start and end points.
	 *
	 * @param state
	 *            the optimization state.
	 * @param linkerSession
	 *            the link context.
	 * @param elfBuilder
	 *            the elf builder.
	 */
	protected void layoutSections(MemoryLayout state, LinkContext linkerSession, ElfBuilder elfBuilder) {

		// Every layout node offset is relative to the builder start point. For example, a block at
		// address 0x140 with a start point at offset 0x100 gets a node offset of 0x40.
		assert elfBuilder.isOpen();
		final Label startPoint = elfBuilder.getStartPoint();
		final Label endPoint = elfBuilder.getEndPoint();
		int sectionAlignment = 4;

		SectionLayout layout = this.layoutInfo;
		assert layout != null;

		// Creates the sub segment tree
		assert elfBuilder.isAligned(sectionAlignment);
		// Section start marker
		int workAreaStartAddress = 0;
		// The root node covers the work area and the table that follows it, as sized by
		// computeSectionSize.
		int size = computeSectionSize(elfBuilder, startPoint);
		final LayoutNode root = LayoutNode.create(layout, workAreaStartAddress, size);
		root.attach(elfBuilder);

		// build the leaves:
		LayoutNode prevShape = root;

		// Blocks are laid out in the order the state returns them. The builder is realigned to 4
		// before each block, and each node is chained to the node of the previous block.
		for (Block block : state.getBlocks()) {
			elfBuilder.align(sectionAlignment);

			LayoutNode structure = LayoutNode.create(layout, block.getAddress() - startPoint.offset, block.getSize(),
					prevShape);
			LayoutElement element;
			if (block.isCode()) {
				element = buildMethodEntry(elfBuilder, linkerSession, structure, (CodeBlock) block);
			} else {
				element = new DataElement((DataBlock) block, structure);
			}
			element.build(elfBuilder);
			prevShape = structure;
		}

		// Section end marker
		elfBuilder.mark(endPoint);

		// The start point size is recomputed from the final end point, so it includes any padding
		// added by the alignments above.
		elfBuilder.setSize(startPoint, endPoint.offset - startPoint.offset);
	}

	protected static ProgramSection toProgramSection(NamedElement point) {
		Section p = point.getSection();
		assert (p != null && p instanceof ProgramSection);
		return (ProgramSection) p;
	}

	private CodeElement buildMethodEntry(BuildOptions elfBuilder,
			LinkContext linkerSession, LayoutModel parentModel,
			CodeBlock method) {
		// The code element receives both the declared entry size and the size computed by the
		// layout info for each entry.
		MethodLayoutInfo info = new MethodLayoutInfo(linkerSession, method.getMethod());
		final int size = info.getSize();
		LayoutNode structure = LayoutNode.create(parentModel, 0, size);

		CodeElement element = new CodeElement(method, info);
		element.setEntryPoint(info.getEntryPoint(), structure);

		LayoutNode prevModel = structure;
		// Build a sub structure for each entries
		for (BlockEntry entry : method.getEntries()) {
			// Builds the builder model (offset, size)
			int entryStart = entry.getOffset();
			int entrySize = info.getEntrySize(entry);
			LayoutNode childStructure = LayoutNode.create(parentModel, entryStart, entry.getSize(), prevModel);
			element.addEntry(entry, entrySize, childStructure);
			prevModel = childStructure;
		}
		return element;
	}

	private int computeSectionSize(ElfBuilder elfBuilder,
			Label startPoint) {
		// The work area must sit at the start point and be followed immediately by a table of the
		// same size. For example, a 64-byte work area gives a section size of 128.
		Label workAreaStart = elfBuilder.getWorkAreaStart();
		Label tableAddress = elfBuilder.getTableStart();
		int workAreaSize = workAreaStart.size;
		int tableSize = tableAddress.size;
		assert workAreaStart.offset == startPoint.offset;
		assert tableAddress.offset == startPoint.offset + workAreaSize;
		assert workAreaSize == tableSize;
		return workAreaSize + tableSize;
	}

	/**
	 * Writes all sections. Should be overridden if the target needs to hide some
	 * sections symbols.
	 *
	 * @param state
	 *            the optimization state.
	 * @param sharedObject
	 *            the loaded shared object.
	 * @param elfBuilder
	 *            the current builder.
	 * @param linkerSession
	 *            the link context.
	 */
	protected void writeSections(MemoryLayout state, ElfFile sharedObject, ElfBuilder elfBuilder, LinkContext linkerSession) {
		// Every region of every section is prepared before any section is written. Writing
		// therefore happens only after all sections are prepared.
		SectionWriter visitor = new SectionWriter(this, sharedObject, state, elfBuilder, linkerSession);

		// Prepare all sections:
		for (LayoutSection section : state.getSections()) {
			prepareSection(visitor, section);
		}
		// Write all sections:
		for (LayoutSection section : state.getSections()) {
			writeSection(visitor, section);
		}

		visitor.finish();
	}

	/**
	 * Write the given section in the packed area.
	 *
	 * @param visitor
	 *            the ELF writer.
	 * @param section
	 *            the current section.
	 */
	protected void writeSection(SectionWriter visitor, LayoutSection section) {
		visitor.beginSection(section);

		// Entries are written before the regions of the same section. The order of the two loops
		// is part of the output layout.
		for (MemoryEntry entry : section.getEntries()) {
			writeRegion(visitor, entry);
		}
		// Methods
		for (MemoryRegion m : section.getRegions()) {
			writeRegion(visitor, m);
		}

		visitor.endSection(section);
	}

	/**
	 * Prepares memory writes.
	 */
	protected void prepareSection(SectionWriter visitor, LayoutSection section) {
		for (MemoryEntry entry : section.getEntries()) {
			visitor.prepare(entry);
		}
		// Methods
		for (MemoryRegion m : section.getRegions()) {
			visitor.prepare(m);
		}
	}

	private void writeRegion(SectionWriter visitor, MemoryRegion region) {
		// A region without a linked target is still given its space, filled by writeNop.
		if (hasLinkedTarget(region)) {
			visitor.write(region);
		} else {
			visitor.writeNop(region);
		}
	}

	public boolean hasLinkedTarget(MemoryRegion region) {
		// A region may lack a target only if it is native or abstract. Any other region without
		// one fails the assertion.
		if (region.getLink().target != null) {
			return true;
		} else {
			assert region.isNative() || region.isAbstract();
		}
		return false;
	}

	/**
	 * Creates the build result and applies it.
	 *
	 * @param elfBuilder
	 *            the current builder.
	 */
	protected void applyBuildStage(BuildOptions elfBuilder) {
		elfBuilder.apply(createBuildResult(elfBuilder));
	}

	/**
	 * Creates the build result to apply to the given builder.
	 */
	protected abstract BuildOptions.BuildResult createBuildResult(BuildOptions elfBuilder);

	/**
	 * Creates a linker session specific to the target.
	 *
	 * @param state
	 *            the optimization state.
	 * @param builder
	 *            the current builder.
	 *
	 * @return the configured linker session.
	 */
	protected abstract LinkContext createLinkContext(MemoryLayout state, ElfBuilder builder);

	/**
	 * Returns a symbol by its non zero-terminated-name.
	 *
	 * @param file the ELF file.
	 * @param name the symbol name.
	 *
	 * @return the symbol.
	 */
	public static final @Nullable ElfSymbol findSymbol(ElfFile file, String name) {
		// The scan is linear and returns the first symbol whose decoded name matches. It returns
		// null when no symbol matches.
		for (ElfSymbol symbol : file.symbols) {
			byte[] symbolName = symbol.getName();
			assert symbolName != null;
			if (NameUtil.toName(symbolName).equals(name)) {
				return symbol;
			}
		}

		return null;
	}

	/**
	 * Creates the optimized output file.
	 *
	 * @param file
	 *            the ELF file to write.
	 */
	protected void writeObjectFile(ElfFile file) {
		// Serializes the ELF file to an output stream:
		ElfWriter elfWriter = new ElfWriter(byteBuffers, getErrorHandler());

		elfWriter.setTemporarySymbolNames(true);

		elfWriter.setStringMergeDisabled(true);
		elfWriter.setFileType(1);
		String outputPath = getOutputPath();
		int bufferSize = getBufferSize();
		// The buffer size comes from a system property. If the write fails, the error is reported,
		// which fails the process, and the success message is not logged.
		try (BufferedOutputStream out = new BufferedOutputStream(outputProvider.openOutput(outputPath), bufferSize)) {
			elfWriter.write(file, out);
			out.flush();
			log("Generated object file to " + outputPath); //$NON-NLS-1$
		} catch (IOException e) {
			errorHandler.report(new ErrorFactory().cannotWrite(outputPath));
		}
	}

	private int getBufferSize() {
		// This defaults to 10 * 1024 = 10240 bytes when the soar-o.elf.working.buffer.size
		// property is unset or not an integer.
		return Integer.getInteger("soar-o.elf.working.buffer.size", 10 * 1024); //$NON-NLS-1$
	}

	/**
	 * Returns the output path for the backend. By default, appends ".o" to
	 * the base path.
	 *
	 * @return the output path.
	 */
	public String getOutputPath() {
		return getBasePath() + ".o"; //$NON-NLS-1$
	}

	/**
	 * Returns the base path for output file. The value is
	 * output file name without the extension.
	 *
	 * @return the base path.
	 */
	protected String getBasePath() {
		// The parts are joined as given, with no separator added between the directory and the
		// name.
		return getContext().outputDirectory + outputProvider.getName() + getContext().outputSuffix;
	}

	/**
	 * Prints the given message if the log module is activated for information.
	 *
	 * @param message
	 *            the message.
	 */
	public void log(String message) {
		if (isLogEnabled(1, false)) {
			log(1, "[SOAR-O] " + message); //$NON-NLS-1$
		}
	}

	@Override
	public void log(int levelMask, @Nullable String str,
			boolean withStackTrace) {
		if (isLogEnabled(levelMask, withStackTrace)) {
			System.out.println(str);
		}
	}

	/**
	 * Gets the content of a file.
	 *
	 * @param name
	 *            the file path.
	 * @return the file content in a byte buffer or <code>null</code> if the file
	 *         does not exist.
	 */
	@Nullable
	public byte[] readFile(String name) {
		// A missing file is reported through the error handler, and null is returned for the
		// caller to check.
		byte[] bs = outputProvider.readInput(name);
		if (bs == null) {
			errorHandler.report(name, new ErrorFactory().fileNotFound(name));
		}
		return bs;
	}

	/**
	 * Loads an object from its file name.
	 *
	 * @param reader
	 *            the current reader instance.
	 * @param name
	 *            the object name.
	 *
	 * @return the loaded object or <code>null</code> if the object is not found.
	 */
	protected @Nullable ElfFile loadObject(ElfReader reader,
			String name) {
		// This returns null when the file is missing or not valid ELF. In both cases the error is
		// already reported.
		ElfFile object = null;
		byte[] content = readFile(name);
		if (content != null) {
			try {
				object = reader.read(name, content);
			} catch (ElfFormatException e) {
				errorHandler.report(name, e);
			}
		}
		return object;
	}

	/**
	 * Checks that the given value is not <code>null</code>.
	 * <p>
	 * This method fails the process if <code>value</code> is <code>null</code>.
	 *
	 * @param <T>
	 *            item type.
	 * @param value
	 *            the value to test.
	 * @param name
	 *            the value name.
	 *
	 * @return the value if not <code>null</code> and sets the process' state as
	 *         "halted" when <code>value</code> is <code>null</code>.
	 */
	@Nullable
	public <T> T checkNotNull(@Nullable T value, String name) {
		// A null value is still returned after the failure is recorded. Callers must test
		// errorHandler.hasFailed before using the result.
		if (value == null) {
			errorHandler.fail(new ErrorFactory().missingValue(name));
		}
		return value;
	}

	@Override
	public int getMinVersion() {
		return 2008;
	}

	@Override
	public int getMaxVersion() {
		return 2022;
	}

	public ByteArrayPool getByteBuffers() {
		return this.byteBuffers;
	}

	public ClassName createJavaLangObjectName() {
		return new ClassName(new byte[][] {
			byteBuffers.intern("java".getBytes()),  //$NON-NLS-1$
			byteBuffers.intern("lang".getBytes()),  //$NON-NLS-1$
			byteBuffers.intern("Object".getBytes()),  //$NON-NLS-1$
		});
	}

	public MethodRef createInitMethodRef() {
		return new MethodRef(createJavaLangObjectName(), byteBuffers.intern("<init>".getBytes()), new ParameterType[0], null);  //$NON-NLS-1$
	}

	public ClassName createAbstractMethodErrorName() {
		return new ClassName(new byte[][] {
			byteBuffers.intern("java".getBytes()),  //$NON-NLS-1$
			byteBuffers.intern("lang".getBytes()),  //$NON-NLS-1$
			byteBuffers.intern("AbstractMethodError".getBytes()),  //$NON-NLS-1$
		});
	}

	public MethodRef createThrowAbstractMethodError() {
		return new MethodRef(
				createAbstractMethodErrorName(),
				byteBuffers.intern("throwAbstractMethodError".getBytes()), //$NON-NLS-1$
				new ParameterType[0],
				null);
	}

	public boolean keepSymbols() {
		return !getContext().stripSymbols;
	}

	/**
	 * Finds the method of a class using the inheritance relationship.
	 *
	 * @param memoryLayout
	 *            the memory map.
	 * @param clazz
	 *            the class to find the name.
	 * @param name
	 *            the name to find.
	 *
	 * @return the method found or <code>null</code>.
	 */
	public static @Nullable MemoryRegion findMethod(MemoryLayout memoryLayout, LayoutSection clazz,
			MethodRef name) {
		// For a class, the superclass chain is searched first. Only after reaching a class with no
		// superclass are the interfaces searched, starting again from the original class.
		if (clazz.isClass()) {
			MemoryRegion m;
			LayoutSection tmpClass = clazz;
			do {
				// the method is declared in the class:
				m = tmpClass.getMethod(name);
				if (m != null) {
					return m;
				} else {
					// Iterate
					ClassName supername = tmpClass.getSuperName();
					if (supername == null) {
						// We must find the implemented method in interfaces
						return findMethodInInterfaces(memoryLayout, clazz, name);
					}

					tmpClass = memoryLayout.getSection(supername);
				}
			} while (true);
		} else {
			// For an interface, the search order is the interface itself, then each super
			// interface depth first, then its super name if any.
			assert clazz.isInterface();

			MemoryRegion m = clazz.getMethod(name);
			if (m != null) {
				return m;
			}
			for (ClassName superInterface : clazz.getInterfaces()) {
				LayoutSection interfaceSection = memoryLayout.getSection(superInterface);
				m = findMethod(memoryLayout, interfaceSection, name);
				if (m != null) {
					return m;
				}
			}
			ClassName superName = clazz.getSuperName();
			if (superName != null) {
				LayoutSection superClass = memoryLayout.getSection(superName);
				return findMethod(memoryLayout, superClass, name);
			}
		}
		return null;
	}

	private static @Nullable MemoryRegion findMethodInInterfaces(MemoryLayout memoryLayout,
			LayoutSection clazz, MethodRef name) {
		// This walks up the class chain and searches each class's interfaces recursively. It
		// returns null once the top of the chain has been searched.
		ClassName[] interfaceNames;
		LayoutSection tmpClass = clazz;

		do {
			// the method is declared in the interfaces:
			interfaceNames = tmpClass.getInterfaces();
			for (ClassName superInterface : interfaceNames) {
				LayoutSection interfaceSection = memoryLayout.getSection(superInterface);
				MemoryRegion m = findMethod(memoryLayout, interfaceSection, name);
				if (m != null) {
					return m;
				}
			}
			// Iterates on the super class:
			ClassName superName = tmpClass.getSuperName();
			if (superName != null) {
				tmpClass = memoryLayout.getSection(superName);
			} else {
				return null;
			}
		} while (true);
	}

	/**
	 * Finds the member referenced by the given reference using the inheritance
	 * relationship. Lookup order is the class itself, its super interfaces, then
	 * its super classes.
	 *
	 * @param memoryLayout
	 *            the memory map.
	 * @param clazz
	 *            the class to search.
	 * @param fieldRef
	 *            the reference to find.
	 *
	 * @return the member found or <code>null</code>.
	 */
	public static @Nullable FieldRegion findField(MemoryLayout memoryLayout, LayoutSection clazz,
			FieldRef fieldRef) {
		// The lookup order is the class, then its interfaces recursively, then its superclass,
		// which is searched the same way: its fields, its interfaces, then its own superclass.
		FieldRegion field;
		// find in current
		field = clazz.getField(fieldRef);
		if (field != null) {
			return field;
		}
		// find in super interfaces
		for (ClassName superInterfaceType : clazz.getInterfaces()) {
			LayoutSection currentInterface = memoryLayout.getSection(superInterfaceType);
			field = findField(memoryLayout, currentInterface, fieldRef);
			if (field != null) {
				return field;
			}
		}
		// find in super classes
		ClassName superName = clazz.getSuperName();
		if (superName != null) {
			return findField(memoryLayout, memoryLayout.getSection(superName), fieldRef);
		}
		return null;
	}

	public boolean supportsWideReference() {
		return supportsDynamicCalls();
	}

	public boolean canRelocate(int previousKind, int nextKind) {
		// Kind 10 followed by kind 4, 5, 8 or 9 is never relocatable.
		if (previousKind == 10 && (nextKind == 4 || nextKind == 8 || nextKind == 9 || nextKind == 5)) {
			return false;
		}

		if (previousKind == 4 && (nextKind == 10 || nextKind == 8)) {
			return false;
		}

		// Kind 10 followed by kind 11 is relocatable only while symbols are kept.
		if (!keepSymbols() && previousKind == 10 && nextKind == 11) {
			return false;
		}
		// For all other pairs, relocation is allowed only when the kind changes. Two equal kinds
		// always return false.
		return nextKind != previousKind;
	}

	public FieldRegion requireValid(FieldRegion field) {
		if (field.isStatic()) {
			throw new ErrorFactory().unexpectedStatic(field.getReference());
		}
		return field;
	}

	public MethodRef toMethodRef(NamedElement descriptor) {
		return (MethodRef) toMemberRef(descriptor);
	}

	public FieldRef toFieldRef(NamedElement descriptor) {
		return (FieldRef) toMemberRef(descriptor);
	}

	public boolean supportsDynamicCalls() {
		return true;
	}

	public ClassName toClassName(NamedElement descriptor) {
		byte[] bytes = descriptor.getName();
		assert (bytes[0] == tagT);
		assert (bytes[1] == tagDash);
		assert (bytes[2] == tagL);
		// The class path starts at index 4. The byte at index 3 is not checked. For example, a
		// path of "java/lang/Object" yields the parts java, lang and Object.
		int begin = 4;
		int end = bytes.length;
		return splitPath(bytes, begin, end);
	}

	public ClassName splitPath(byte[] bytes, int begin, int end) {
		int currentStart = begin;
		byte pathSeparator = '/';
		ArrayList<byte[]> ls = new ArrayList<>();
		while (currentStart < end) {
			int newStart = ByteArrays.indexOf(bytes, currentStart, pathSeparator);
			// indexOf searches to the end of the array, so a separator found beyond end is clamped
			// to end.
			if (newStart == -1 || newStart > end) {
				newStart = end;
			}

			byte[] internal = byteBuffers.intern(bytes, currentStart, newStart);
			ls.add(internal);
			// A trailing '/' adds no empty part, because the loop stops once currentStart reaches
			// end. A leading '/' gives an empty first part, and an empty range gives a ClassName
			// with no parts.
			currentStart = newStart + 1;
		}
		return new ClassName(ls.toArray(new byte[ls.size()][]));
	}

	/**
	 * Return a signature of a class or an array.
	 *
	 * @return either an array type or a class name.
	 */
	public TypeSignature toSignature(NamedElement descriptor) {
		assert isTypeSignature(descriptor);
		// Index 2 holds 'A' for an array signature. Any other value there is parsed as a class
		// name.
		if (descriptor.getName()[2] == tagA) {
			return toArrayDescriptor(descriptor);
		} else {
			return toClassName(descriptor);
		}
	}

	public ArrayType toArrayDescriptor(NamedElement descriptor) {
		assert isArraySignature(descriptor);
		byte[] bytes = descriptor.getName();
		int begin = 4;
		int end = bytes.length;
		return parseArrayType(bytes, begin, end);
	}

	public ArrayType parseArrayType(byte[] bytes, int begin, int end) {
		// This starts one position before begin so the increment reaches begin first. For example,
		// "[[I" gives 2 dimensions and a primitive element type.
		int currentStart = begin - 1;
		int dimensionNumber = 0;
		do {
			currentStart++;
			if (bytes[currentStart] == '[') {
				dimensionNumber++;
				continue;
			}
			break;
		} while (true);
		assert dimensionNumber > 0;
		// For an object element, the class path lies between the tag byte and the final ';'. For
		// example, "[Lp/C;" gives the parts p and C with 1 dimension.
		byte c = TypeTags.fromDescriptor(bytes[currentStart]);
		if (c == 3) {
			// Array of objects ? Parses class name
			assert bytes[end - 1] == ';';
			ClassName className = splitPath(bytes, currentStart + 1, end - 1);
			return new ArrayType(className, dimensionNumber);
		} else {
			// Parses primitive array
			return new ArrayType(PrimitiveType.of(c), dimensionNumber);
		}
	}

	/**
	 * Parses the reference described by the given element name.
	 *
	 * @param descriptor
	 *            the element whose name describes the reference.
	 * @return the field or method reference.
	 */
	public MemberRef toMemberRef(NamedElement descriptor) {
		assert isMethodSignature(descriptor) || isFieldSignature(descriptor) || isVirtualSignature(descriptor);
		byte[] bytes = descriptor.getName();
		return parseDescriptor(bytes);
	}

	public MemberRef parseDescriptor(byte[] bytes) {
		assert bytes[1] == tagDash;
		int firstDashIndex = 2;

		// The name layout is tag, '-', class path, '-', parameters, '-', return. For example,
		// "M-p/C-xx-yy" gives class parts p and C, parameters "xx" and return "yy".
		int dashIndex = ByteArrays.indexOf(bytes, firstDashIndex, (byte) '-');
		int secondDashIndex = ByteArrays.indexOf(bytes, dashIndex + 1, (byte) '-');

		ClassName referenceName = splitPath(bytes, firstDashIndex, dashIndex);
		byte[] signatureParameters = byteBuffers.intern(bytes, dashIndex + 1, secondDashIndex);
		byte[] signatureReturn = byteBuffers.intern(bytes, secondDashIndex + 1, bytes.length);

		byte c = bytes[0];
		// Tags 'M' and 'V' produce method references. Every other tag produces a field reference.
		if (c == tagM || c == tagV) {
			return descriptorParser.createMethodRef(referenceName, signatureParameters, signatureReturn);
		} else {
			return descriptorParser.createFieldRef(referenceName, signatureParameters, signatureReturn);
		}

	}

	public static boolean isTypeSignature(NamedElement descriptor) {
		byte[] bytes = descriptor.getName();
		if (bytes.length <= 2) {
			return false;
		} else {
			return ((bytes[0] == tagT) && (bytes[1] == tagDash));
		}
	}

	public static boolean isArraySignature(NamedElement descriptor) {
		if (!isTypeSignature(descriptor)) {
			return false;
		}
		byte[] bytes = descriptor.getName();
		return ((bytes[2] == tagA) && (bytes[3] == tagDash));
	}

	public static boolean isMethodSignature(NamedElement descriptor) {
		byte[] bytes = descriptor.getName();
		if (bytes.length <= 2) {
			return false;
		} else {
			return ((bytes[0] == tagM) && (bytes[1] == tagDash));
		}
	}

	public static boolean isStaticSignature(NamedElement descriptor) {
		byte[] bytes = descriptor.getName();
		if (bytes.length <= 2) {
			return false;
		} else {
			return ((bytes[0] == tagS) && (bytes[1] == tagDash));
		}
	}

	public static boolean isNameSignature(NamedElement descriptor) {
		byte[] bytes = descriptor.getName();
		// This requires at least four bytes, even though only the first three are compared.
		if (bytes.length <= 3) {
			return false;
		} else {
			return ((bytes[0] == 'O') && (bytes[1] == tagN) && (bytes[2] == '_'));
		}
	}

	public static boolean isInstanceSignature(NamedElement descriptor) {
		byte[] bytes = descriptor.getName();
		if (bytes.length <= 2) {
			return false;
		} else {
			return ((bytes[0] == tagI) && (bytes[1] == tagDash));
		}
	}

	public static boolean isFieldSignature(NamedElement descriptor) {
		return isStaticSignature(descriptor) || isInstanceSignature(descriptor);
	}

	public static boolean isVirtualSignature(NamedElement descriptor) {
		byte[] bytes = descriptor.getName();
		if (bytes.length <= 2) {
			return false;
		} else {
			return ((bytes[0] == tagV) && (bytes[1] == tagDash));
		}
	}

	public Layout getLayout() {
		Layout current = layout;
		assert current != null;
		return current;
	}

	/**
	 * Checks that the given memory region has the checked preconditions.
	 * <p>
	 * Returns the given region as a {@link MemoryEntry} .
	 *
	 * @param region
	 *            the memory region to test.
	 *
	 * @return the non-failing checked' entry.
	 */
	public MemoryEntry checkedEntry(MemoryRegion region) {
		if (region.isStatic()) {
			throw new ErrorFactory().unexpectedStatic(region.getReference());
		}
		return (MemoryEntry) region;
	}

	/**
	 * @return the given field as a static field.
	 */
	public StaticFieldRegion toStaticField(FieldRegion field) {
		if (!field.isStatic()) {
			throw new ErrorFactory().expectedStatic(field.getReference());
		}
		return (StaticFieldRegion) field;
	}

	/**
	 * Resolves the call to the given region, and returns the final target.
	 *
	 * @param state
	 * @param currentLocation
	 *            the memory region in the caller.
	 * @return the target region. If the given region has no callable target,
	 *         the default {@code <init>} method is returned.
	 */
	public MemoryRegion resolveCall(MemoryLayout state,
			MemoryRegion currentLocation) {

		// When the direct chain ends in an empty body, the call falls back to the java.lang.Object
		// <init> method, which the state must contain.
		MemoryRegion directTarget = resolveDirect(state, currentLocation);
		if (directTarget == null) {
			directTarget = state.getMethod(createInitMethodRef());
			// The search always end with the default init method
			assert directTarget != null;
		}
		return directTarget;
	}

	/**
	 * Resolves the call to the given region, and returns the final target.
	 *
	 * @param state
	 * @param currentLocation
	 *            the memory region in the caller.
	 *
	 * @return the target region or <code>null</code> if the given region has no
	 *         callable target; the given memory region if there is a cycle in the
	 *         direct calls.
	 */
	public static @Nullable MemoryRegion resolveDirect(MemoryLayout state,
			MemoryRegion currentLocation) {
		// The visited set is created on the first direct subcall only. Chains that end immediately
		// need no allocation.
		ArraySet<MemoryRegion> visited = null;

		MemoryRegion target = currentLocation;
		do {
			MemoryRegion.BodyShape shape = target.getBodyShape();
			// EMPTY means there is no callable target. NONE means the current region is the final
			// target. A direct no-argument subcall is followed to its destination.
			switch (shape.getKind()) {
			case EMPTY:
				return null;

			case NONE:
				return target;

			case DIRECT_SUBCALL_NO_ARGS: {
				// Direct call
				// Prevents cycles:
				if (visited == null) {
					// Tracks the visited regions:
					visited = new ArraySet<MemoryRegion>();
				} else if (visited.contains(target)) {
					// On a cycle, the region the resolution started from is returned, not the
					// region where the cycle was detected.
					return currentLocation;
				}
				visited.add(target);

				// Process the destination
				target = state.resolveMethod(((MemoryRegion.DirectSubcall) shape).getTarget());

				break;
			}
			default:
				throw new AssertionError();
			}
		} while (true);
	}

	public OutputProvider getOutputProvider() {
		return outputProvider;
	}

	public boolean isRecording() {
		return getContext().recording;
	}

	/**
	 * Returns the base address for this architecture, corresponding to the lowest
	 * address this architecture might have.
	 *
	 * @return the base address
	 */
	public abstract long getBaseAddress();

	public boolean isRelocated(@SuppressWarnings("unused") MemoryLayout state, MemoryEntry entry) {
		MemoryEntry.Relocation relocation = entry.getRelocation();
		// A relocation of kind 1 is treated the same as having no relocation.
		return relocation != null && relocation.getKind() != 1;
	}

	@SuppressWarnings("restriction")
	protected static long readLong(byte[] table) {
		// This reads 8 bytes from offset 0, so the table must hold at least 8 bytes.
		return ByteReader.readLong(table, 0, 8, true);
	}

	public boolean isEmitting() {
		return getContext().emitting;
	}

	public void writeGeneratedFile(CodeOutput backend) {
		String outputPath = getBasePath() + backend.getExtension();
		try (OutputStream outputStream = getOutputProvider().openOutput(outputPath)) {
			// The text is always encoded as UTF-8, whatever the platform default. The writer is
			// flushed before try-with-resources closes the stream.
			OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8"); //$NON-NLS-1$
			backend.write(writer);
			writer.flush();
		} catch (IOException e) {
			// As for the object file write, a failure here fails the process and skips the success
			// log.
			getErrorHandler().fail(new ErrorFactory().cannotWrite(outputPath));
			return;
		}

		log("Generated file to " + outputPath); //$NON-NLS-1$
	}

	/**
	 * Encodes the given string into an interned byte table, using the platform
	 * default charset.
	 *
	 * @param string
	 *            the string to encode, not <code>null</code>.
	 * @return the encoded string, not <code>null</code>.
	 */
	public byte[] toBytes(String string) {
		// getBytes uses the platform default charset, so the interned bytes depend on the running
		// JVM.
		return encode(string.getBytes());
	}

	public byte[] encode(byte[] bytes) {
		return byteBuffers.intern(bytes);
	}

	/**
	 * Encodes the given string builder into an interned byte table, using the
	 * platform default charset.
	 *
	 * @param string
	 *            the string to encode, not <code>null</code>.
	 * @return the encoded string, not <code>null</code>.
	 */
	public byte[] toBytes(StringBuilder string) {
		return toBytes(string.toString());
	}

	/**
	 * Encodes the content of the given buffer into an interned byte table.
	 *
	 * @param string
	 *            the buffer to encode, not <code>null</code>.
	 * @return the encoded content, not <code>null</code>.
	 */
	public byte[] encodeBuffer(NameUtil string) {
		return encode(string.toByteArray());
	}

	public int getWordSize() {
		return this.wordSize;
	}

	public RuntimeOptions getRuntimeOptions() {
		return this.runtimeOptions;
	}
}
