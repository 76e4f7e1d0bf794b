// Stand-in for the ELF library: the content is not an ELF file it reads.
package com.is2t.elf.reader;

/** Thrown when a file is not ELF32 little-endian or is cut short. */
public class ElfFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public ElfFormatException(String message) {
		super(message);
	}
}
