/*
 * Writes a map listing in an XML-like format that gives each exported ELF symbol and the block of
 * section memory it belongs to. The call order is fixed: initialize stores the layout and ELF file
 * and registers for symbol callbacks, registerSymbol then fills symbolMap with each symbol's
 * original and encoded name bytes and an id, and write runs last. write copies layout offsets into
 * the symbol entries, creates blocks for the segment base symbols, and emits one symbol element
 * per exported symbol and one blockGroup per block. With assertions enabled, it then checks the
 * map's byte totals against the ELF section totals.
 */
package com.bravetor.soar.optimizer.map;

import SOAR2O.lang.annotation.Nullable;
import SOAR2O.model.symbol.SymbolName;

import com.is2t.elf.Address;
import com.is2t.elf.Section;
import com.is2t.elf.model.ElfFile;
import com.is2t.elf.model.ElfSymbol;
import com.bravetor.util.ObjectMap;
import com.bravetor.soar.util.NameUtil;
import com.bravetor.soar.optimizer.model.MemoryLayout;
import com.bravetor.soar.optimizer.model.MemoryRegion;
import com.bravetor.soar.optimizer.model.LayoutSection;
import com.bravetor.soar.optimizer.output.CodeOutput;
import com.bravetor.soar.optimizer.output.SymbolBytes;
import com.bravetor.soar.optimizer.builder.BuildOptions;
import com.bravetor.soar.optimizer.support.SymbolKey;
import com.bravetor.soar.optimizer.session.LinkContext;
import com.bravetor.soar.optimizer.AbstractSoarGenerator;

import ist.microjvm.VmSymbols;
import ist.microjvm.types.TypeLayout;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * A MapFileGenerator creates a .map file, which lists all symbol and section names, locations, and sizes.
 */
public class MapFileGenerator implements MapStage, CodeOutput {
	/**
	 * Falls back to "\n" when the property is absent.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
	private static SymbolName BT1_BASE = new SymbolName("__icetea___6bss_6soar_6BT1$$Base");
	private static SymbolName BT2_BASE = new SymbolName("__icetea___6bss_6soar_6BT2$$Base");
	private static SymbolName BT4_BASE = new SymbolName("__icetea___6bss_6soar_6BT4$$Base");
	private static SymbolName BT8_BASE = new SymbolName("__icetea___6bss_6soar_6BT8$$Base");
	/**
	 * Each of these symbols is turned into a block before the symbol pass; each must have been
	 * registered, or findOutputSymbol throws AssertionError.
	 */
	private static SymbolName[] knownSymbols = { VmSymbols.FIRST_SEGMENT_BASE, VmSymbols.SECOND_SEGMENT_BASE,
			VmSymbols.THIRD_SEGMENT_BASE, VmSymbols.FOURTH_SEGMENT_BASE, VmSymbols.FIFTH_SEGMENT_BASE,
			VmSymbols.SIXTH_SEGMENT_BASE, BT1_BASE, BT2_BASE, BT4_BASE, BT8_BASE };
	private static SymbolName[] extraSymbols = new SymbolName[] {};
	private final AbstractSoarGenerator context;
	private final BuildOptions options;
	/**
	 * Filled only by registerSymbol; write iterates its keys to produce symbol elements.
	 */
	private final ObjectMap<SymbolKey, SymbolInfo> symbolMap;
	/**
	 * One block per distinct section and address, as defined by BlockKey equality; entries are
	 * added only through getOrCreateBlock.
	 */
	private final ObjectMap<BlockKey, BlockInfo> blockMap;
	@Nullable private MemoryLayout layout;
	@Nullable private ElfFile elfFile;
	/**
	 * Only the blocks of known and extra symbols; shouldExport consults this list to hide symbols
	 * that fall inside them.
	 */
	private final ArrayList<BlockInfo> blocks;
	/**
	 * Set during write and read by trackMaxUnmapped while the size check runs.
	 */
	@Nullable private ElfSymbol startSymbol;

	public MapFileGenerator(AbstractSoarGenerator context, BuildOptions options) {
		this.context = context;
		this.options = options;
		this.symbolMap = new ObjectMap<>();
		this.blockMap = new ObjectMap<>();
		this.blocks = new ArrayList<>();
	}

	@Override
	public void initialize(MemoryLayout layout, LinkContext linkContext, ElfFile elf) {
		this.layout = layout;
		this.elfFile = elf;
		// write depends on the registrations delivered to registerSymbol after this call.
		context.addSymbolListener(this); // register a symbol listener.
	}

	@Override
	public void write(OutputStreamWriter writer) throws IOException {
		// Layout regions: a block takes its symbol's offset when it is created
		sizeAllRegions();

		// Find the symbols used for segmentation
		for (SymbolName name : knownSymbols) {
			// A base symbol failing shouldExport (no section, size zero, or section without flag
			// bit 2) gets no block.
			ElfSymbol symbol = findOutputSymbol(name);
			if (shouldExport(symbol))
				blocks.add(getOrCreateBlock(symbol));
		}

		for (SymbolName name : extraSymbols) {
			ElfSymbol symbol = findSymbol(name);
			if (shouldExport(symbol))
				blocks.add(getOrCreateBlock(symbol));
		}

		// Looked up here because checkImageSizes, run at the end of write, needs it.
		startSymbol = findOutputSymbol(VmSymbols.START_SYMBOL);

		// Write the map:
		writeLine(writer, "<lscmap name=\"default\">");
		writeLine(writer, "<inputUnit name=\"default\" id=\"0\"/>");
		// Building a symbol element calls getOrCreateBlock, so every exported symbol outside an
		// existing block gains its own block here, before the block loop below reads blockMap.
		for (SymbolKey key : symbolMap.keys()) {
			ElfSymbol symbol = key.getSymbol();

			// Skip symbols that are not exported.
			if (!shouldExport(symbol))
				continue;

			Section section = symbol.getSection();
			assert section != null;
			SymbolInfo info = getSymbolInfo(symbol);
			writer.write("<symbol id=\"");
			writer.write(Integer.toString(info.id));
			writer.write("\" name=\"");
			// The encoded name is written, not the original one.
			writer.write(NameUtil.toName(info.encodedBytes));
			writer.write("\" value=\"");
			writer.write(symbol.getAddress().toString());
			writer.write("\" inputUnit=\"0\" target=\"");
			// The target is the id of the block at this symbol's section and address, reused if
			// one exists there.
			writer.write(Integer.toString(getOrCreateBlock(symbol).id));
			writer.write("\" />");
			newLine(writer);
		}
		int totalImageSize = 0;
		int totalRuntimeSize = 0;
		// Each group holds exactly one block, and both start and reloc addresses are the same
		// location.
		for (BlockKey key : blockMap.keys()) {
			BlockInfo block = blockMap.get(key);
			assert block != null;
			String sectionName = NameUtil.toName(block.getSection().getNameBytes());
			writer.write("<blockGroup startAddress=\"");
			String location = block.getStartLocation().toString();
			writer.write(location);
			writer.write("\" relocStartAddress=\"");
			writer.write(location);
			writer.write("\" name=\"");
			writer.write(sectionName);
			writer.write("\" relocName=\"");
			writer.write(sectionName);
			writer.write("\" size=\"");
			writer.write(Integer.toString(block.getSize()));
			writeLine(writer, "\">");

			// Write the block
			writer.write("<block name=\"");
			writer.write(sectionName);
			writer.write("\" id=\"");
			writer.write(Integer.toString(block.id));
			writer.write("\" inputUnit=\"0\" startAddress=\"");
			writer.write(location);
			writer.write("\" relocStartAddress=\"");
			writer.write(location);
			writer.write("\" imageSize=\"");
			int imageSize;
			// Type 0x08 counts only toward memory: a 24-byte block gives imageSize 0 and memSize
			// 24, and it adds 24 to totalRuntimeSize. Every other block is asserted to be type
			// 0x01 and counts fully toward the image.
			int type = key.getType();
			if (type == 0x08) {
				imageSize = 0;
				totalRuntimeSize += block.getSize();
			} else {
				assert type == 0x01;
				imageSize = block.getSize();
				totalImageSize += block.getSize();
			}
			writer.write(Integer.toString(imageSize));
			writer.write("\" memSize=\"");
			writer.write(Integer.toString(block.getSize()));
			writeLine(writer, "\"></block>");

			writeLine(writer, "</blockGroup>");
		}
		writeLine(writer, "</lscmap>");

		// Inside an assert, so the check and its logging run only when assertions are enabled.
		assert checkImageSizes(totalImageSize, totalRuntimeSize);
	}

	/**
	 * Sizes all section and symbol regions.
	 */
	private void sizeAllRegions() {
		// Must run before any block is created, because a block's start is derived from the offset
		// stored here.
		assert layout != null;
		for (LayoutSection section : layout.getSections()) {
			sizeRegions(section.getRegions());
			// Entries are sized after regions, so an offset set by an entry overwrites one set for
			// the same symbol by a region.
			sizeRegions(section.getEntries());
		}
	}

	/**
	 * Sizes the specified regions within the layout.
	 *
	 * @param regions an array containing the regions to size
	 */
	private void sizeRegions(MemoryRegion[] regions) {
		for (MemoryRegion region : regions) {
			if (!region.isIgnored()) {
				SymbolInfo info = getSymbolInfo(region.getSymbol());
				// Units are shifted left by 4, giving 16 bytes per unit: 3 units give offset 48. A
				// symbol at 0x1000 with length 8 then gets a block starting at 0xFD0 with size 56
				// and ending at 0x1008.
				info.offset = region.getOffset().getUnitCount() << 4;
			}
		}
	}

	/**
	 * Returns the registered symbol whose original name is the specified known symbol name.
	 *
	 * @param originalName the original symbol name
	 * @return the symbol
	 */
	private ElfSymbol findOutputSymbol(SymbolName originalName) {
		// Find the original bytes, then look up the encoded symbol.
		byte[] originalBytes = context.toBytes(originalName.toString());
		// Names are compared with ==, so a match needs the very array instance stored by
		// registerSymbol. The AssertionError below is thrown even with assertions disabled.
		for (SymbolKey key : symbolMap.keys()) {
			SymbolInfo info = symbolMap.get(key);
			assert info != null;
			if (info.originalBytes == originalBytes) {
				return key.getSymbol();
			}
		}
		throw new AssertionError();
	}

	/**
	 * Finds the specified symbol in the mapped symbol table.
	 */
	private ElfSymbol findSymbol(SymbolName name) {
		byte[] bytes = context.toBytes(name.toString());
		for (SymbolKey key : symbolMap.keys()) {
			ElfSymbol symbol = key.getSymbol();
			Section section = symbol.getSection();
			// Matches by identity of the section name bytes and requires the symbol to span the
			// whole section.
			if (section != null && section.getNameBytes() == bytes
					&& symbol.getLength() == section.getSize())
				return symbol;
		}
		throw new AssertionError();
	}

	/**
	 * True when no existing block covers any byte of the candidate. It is used in an assert before
	 * insertion, so an overlapping block fails there.
	 */
	private boolean isUnmapped(BlockInfo block) {
		for (int i = 0; i < block.getSize(); i++) {
			Address address = block.getStartLocation().plus(i);
			BlockInfo b = findBlock(address, block.getSection());
			if (b != null)
				return false;
		}
		return true;
	}

	/**
	 * Returns true at once when both totals match. Otherwise it scans every byte of the flagged
	 * sections, logs each byte no block covers, and passes only if the longest run of consecutive
	 * unmapped bytes, not counting the run just before the start symbol, is under 8.
	 */
	private boolean checkImageSizes(int mapImageSize, int mapRuntimeSize) {
		ElfFile elf = elfFile;
		assert elf != null;

		int elfTotalImageSize = sumSizeForType(elf, 0x01);
		int elfTotalRuntimeSize = sumSizeForType(elf, 0x08);
		int imageSizeDiff = (elfTotalImageSize - mapImageSize);
		int runtimeSizeDiff = (elfTotalRuntimeSize - mapRuntimeSize);

		if (imageSizeDiff == 0 && runtimeSizeDiff == 0)
			return true;

		log("=========================================");
		log("MAP TOTAL IMAGE SIZE  = " + mapImageSize);
		log("ELF TOTAL IMAGE SIZE  = " + elfTotalImageSize);
		log("ELF-MAP IMAGE SIZE    = " + imageSizeDiff);
		log("MAP TOTAL RUNTIME SIZE= " + mapRuntimeSize);
		log("ELF TOTAL RUNTIME SIZE= " + elfTotalRuntimeSize);
		log("ELF-MAP RUNTIME SIZE  = " + runtimeSizeDiff);
		log("=========================================");

		int maxConsecutiveUnmapped = 0;
		for (Section section : elf.sections) {
			// Only sections with the 0x2 flag are checked.
			if ((section.getFlags() & 2) == 0)
				continue;

			int numConsecutiveUnmapped = 0;
			Address lastUnmappedAddress = null;

			for (int i = 0; i < section.getSize(); i++) {
				Address address = section.getAddress().plus(i);
				BlockInfo block = findBlock(address, section);
				if (block == null) {
					// Unmapped byte found.
					if (lastUnmappedAddress != null && address.difference(lastUnmappedAddress).intValue() != 1) {
						maxConsecutiveUnmapped = trackMaxUnmapped(maxConsecutiveUnmapped, numConsecutiveUnmapped, section, lastUnmappedAddress);
						numConsecutiveUnmapped = 1;
					} else {
						numConsecutiveUnmapped++;
					}
					lastUnmappedAddress = address;
					log("UNMAPPED BYTE: " + NameUtil.toName(section.getNameBytes()) + " @" + address + " (" + numConsecutiveUnmapped + " CONSECUTIVE)");
				}
			}

			// Closes the last run of this section so it is not lost.
			if (lastUnmappedAddress != null) {
				maxConsecutiveUnmapped = trackMaxUnmapped(maxConsecutiveUnmapped, numConsecutiveUnmapped, section, lastUnmappedAddress);
				lastUnmappedAddress = null;
			}
		}
		return maxConsecutiveUnmapped < 8;
	}

	private int trackMaxUnmapped(int maxConsecutiveUnmapped, int numConsecutiveUnmapped, Section section, Address address) {
		// A run ending just before the start symbol, in its section, is treated as type padding
		// and kept out of the maximum. It must be shorter than TypeLayout.maxTypePadding(), or an
		// AssertionError is thrown.
		if (section == getStartSymbol().getSection()
				&& address.isEqualTo(getStartSymbol().getAddress().minus(1))) {
			if (numConsecutiveUnmapped >= TypeLayout.maxTypePadding())
				// Unmapped symbols must be small.
				throw new AssertionError();

			log("IGNORED UNMAPPED BYTES FOR TYPES PADDING = " + numConsecutiveUnmapped);
		} else {
			if (numConsecutiveUnmapped > maxConsecutiveUnmapped) {
				maxConsecutiveUnmapped = numConsecutiveUnmapped;

				log("MAX NB CONSECUTIVE UNMAPPED BYTES EXCEPT TYPES = " + maxConsecutiveUnmapped);
			}
		}
		return maxConsecutiveUnmapped;
	}

	/**
	 * Returns the start symbol, which must have been looked up before.
	 */
	private ElfSymbol getStartSymbol() {
		ElfSymbol symbol = startSymbol;
		assert symbol != null;
		return symbol;
	}

	private void log(String string) {
		context.log("[MAPGEN]: " + string);
	}

	/**
	 * Linear scan over all blocks; ranges are half-open [start, end) and the section must be the
	 * same instance.
	 */
	@Nullable private BlockInfo findBlock(Address address, Section section) {
		for (BlockInfo block : blockMap.values()) {
			if (block.getSection() == section && address.isGreaterOrEqual(block.getStartLocation())
					&& address.isLessThan(block.getEndLocation()))
				return block;
		}
		return null;
	}

	/**
	 * Adds the sizes of sections with flag bit 2 set and the given type; checkImageSizes compares
	 * these totals with the map's.
	 */
	public static int sumSizeForType(ElfFile elf, int type) {
		int totalSize = 0;
		for (Section section : elf.sections) {
			if ((section.getFlags() & 2) != 0
					&& section.getType() == type)
				totalSize += section.getSize();
		}
		return totalSize;
	}

	/**
	 * Returns whether the specified symbol is written to the map.
	 */
	private boolean shouldExport(ElfSymbol symbol) {
		Section section = symbol.getSection();
		if (section == null)
			return false;

		if (symbol.size == 0)
			return false;

		if ((section.getFlags() & 2) == 0)
			return false;

		for (BlockInfo block : blocks) {
			if (block.symbol == symbol)
				return true;

			if (matchesBlock(symbol, block))
				return false;
		}

		return true;
	}

	/**
	 * Containment is decided by the start address alone; the end is only asserted.
	 */
	private boolean matchesBlock(ElfSymbol symbol, BlockInfo block) {
		if (symbol.getSection() != block.getSection())
			return false;

		Address symbolStart = symbol.getAddress();
		Address symbolEnd = symbolStart.plus(symbol.size);
		Address blockStart = block.getStartLocation();
		Address blockEnd = blockStart.plus(block.getSize());
		if (!symbolStart.isGreaterOrEqual(blockStart) || !symbolStart.isLessThan(blockEnd))
			return false;

		// a symbol starting inside the block is expected to end inside it too
		assert symbolEnd.isLessOrEqual(blockEnd);
		return true;
	}

	/**
	 * Creates or retrieves the block for the specified symbol.
	 *
	 * @param symbol the original symbol
	 * @return the block
	 */
	private BlockInfo getOrCreateBlock(ElfSymbol symbol) {
		// Keys compare by section identity and address, so distinct symbols at the same place
		// share one block.
		BlockKey key = keyOf(symbol);
		BlockInfo block = blockMap.get(key);
		if (block != null) {
			// A reused block must match this symbol's size, so two symbols of different size at
			// one address trip the assertion.
			assert block.getSize() == symbol.size;
		} else {
			// The offset comes from sizeAllRegions, which defaults to 0 for symbols no layout
			// region sized.
			block = new BlockInfo(symbol, getSymbolInfo(symbol).offset);
			assert isUnmapped(block);
			blockMap.put(key, block);
		}

		return block;
	}

	/**
	 * Returns a key associated with the specified symbol. The key contains the information necessary to differentiate
	 * one block from the next.
	 */
	private BlockKey keyOf(ElfSymbol symbol) {
		return new BlockKey(symbol);
	}

	private static void writeLine(OutputStreamWriter writer, String string) throws IOException {
		writer.write(string);
		newLine(writer);
	}

	private static void newLine(OutputStreamWriter writer) throws IOException {
		writer.write(LINE_SEPARATOR);
	}

	@Override
	public String getExtension() {
		return ".map";
	}

	/**
	 * A SymbolInfo contains information about a symbol.
	 */
	private static class SymbolInfo {
		/** The number of bytes the block of the symbol starts before the symbol. */
		public int offset;
		/** The original bytes of the symbol name. */
		public final byte[] originalBytes;
		/** The encoded bytes of the symbol name. */
		public final byte[] encodedBytes;
		/**
		 * Taken from a static counter that this class never resets, so ids keep increasing across
		 * generators in the same JVM.
		 */
		public final int id;
		public static int idCounter;

		public SymbolInfo(byte[] originalBytes, byte[] encodedBytes) {
			this.originalBytes = originalBytes;
			this.encodedBytes = encodedBytes;
			this.id = nextId();
		}

		public static int nextId() {
			return idCounter++;
		}

		/**
		 * Reference comparison, so equal contents in different arrays count as changed.
		 */
		public boolean isUnchanged() {
			return originalBytes == encodedBytes;
		}
	}

	private SymbolInfo getSymbolInfo(ElfSymbol symbol) {
		// The symbol must have been registered and not excluded, or the assertion fails.
		SymbolInfo info = symbolMap.get(new SymbolKey(symbol));
		assert info != null;
		return info;
	}

	@Override
	public void registerSymbol(ElfSymbol symbol) {
		// Excluded symbols never enter symbolMap and are therefore never written.
		if (!symbol.isExcluded()) {
			byte[] originalName = symbol.getName();
			byte[] encodedName = SymbolBytes.encode(symbol, context, options);
			symbolMap.put(new SymbolKey(symbol), new SymbolInfo(originalName, encodedName));
		}
	}

	/**
	 * A BlockKey uniquely identifies a block group in the output file.
	 */
	private static class BlockKey {
		public final ElfSymbol symbol;

		public BlockKey(ElfSymbol symbol) {
			this.symbol = symbol;
		}

		public int getType() {
			return getSection().getType();
		}

		public Section getSection() {
			Section section = symbol.getSection();
			assert section != null;
			return section;
		}

		public Address getLocation() {
			return symbol.getAddress();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The hash uses the section type while equals uses section identity; keys that are
			// equal share a section and so also share a type, which keeps the hash consistent.
			result = prime * result + getType();
			result = prime * result + getLocation().hashCode();
			return result;
		}

		@Override
		public boolean equals(@Nullable Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final BlockKey other = (BlockKey) obj;
			if (getSection() != other.getSection())
				return false;
			if (!getLocation().isEqualTo(other.getLocation()))
				return false;
			return true;
		}
	}

	/**
	 * A BlockInfo describes a block of the output file, starting at a given offset before its symbol.
	 */
	private static class BlockInfo {
		/**
		 * A separate counter from SymbolInfo's, so block ids and symbol ids are numbered
		 * independently and can coincide.
		 */
		private static int idCounter;
		private final int id;
		private final ElfSymbol symbol;
		private final int offset;

		public BlockInfo(ElfSymbol symbol, int offset) {
			this.symbol = symbol;
			this.offset = offset;
			this.id = nextId();
		}

		public int getSize() {
			// Size covers the bytes before the symbol plus its length, so the block ends where the
			// symbol ends.
			int size = symbol.getLength() + offset;
			assert size >= 0;
			return size;
		}

		public Section getSection() {
			Section section = symbol.getSection();
			assert section != null;
			return section;
		}

		public Address getStartLocation() {
			return symbol.getAddress().minus(offset);
		}

		public Address getEndLocation() {
			return getStartLocation().plus(getSize());
		}

		public static int nextId() {
			return idCounter++;
		}

		@Override
		public String toString() {
			// Printed as a half-open interval, matching findBlock's range test.
			return "[" + getStartLocation() + "," + getEndLocation() + "[";
		}
	}
}
