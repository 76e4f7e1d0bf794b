@ Example image for SOAR-O: Java classes compiled to Thumb code, named by descriptor symbols.
@ Assemble with: arm-none-eabi-as image.s -o image.o
	.syntax unified
	.thumb

	.macro sym name, type
	.global "\name"
	.type "\name", %\type
"\name":
	.endm
	.macro end name
	.size "\name", . - "\name"
	.endm

	.section .soar, "ax", %progbits
	.align 2
"__icetea___6text_6soar_6types$$Base":
	@ Classes: flags word (bit 0: interface), then the super type and the interfaces.
	sym "T-L-java/lang/Object", object
	.word 0
	end "T-L-java/lang/Object"
	sym "T-L-p/I", object
	.word 1
	end "T-L-p/I"
	sym "T-L-p/A", object
	.word 0, "T-L-java/lang/Object", "T-L-p/I"
	end "T-L-p/A"
	sym "T-L-p/B", object
	.word 0, "T-L-p/A"
	end "T-L-p/B"
	sym "T-A-[[I", object
	.word 0
	end "T-A-[[I"
	@ An abstract method: defined without code.
	sym "V-p/I-run()-V", function
	end "V-p/I-run()-V"

	@ The area: work area, method table (one word a method), then the blocks.
soar.workarea:
	.global "__icetea___6text_6soar_6S1$$Base"
"__icetea___6text_6soar_6S1$$Base":
	.space 48
	.size soar.workarea, 48
soar.table:
	.space 48
	.size soar.table, 48

	.word 0x4A4F4201, 0, 0, 0	@ method header
	sym "M-java/lang/Object-<init>()-V", function
	bx lr
	nop
	end "M-java/lang/Object-<init>()-V"

	.word 0x4A4F4202, 0, 0, 0	@ method header
	sym "M-p/A-<init>()-V", function	@ empty: the code of Object.<init>
	bx lr
	nop
	end "M-p/A-<init>()-V"

	sym "V-p/A-compute(I[[Ljava/lang/String;)-[I", function
	bl "M-p/A-<init>()-V"
	bl "M-p/B-tramp()-V"
	bl "M-p/A-helper()-V"
	bx lr
	nop
	end "V-p/A-compute(I[[Ljava/lang/String;)-[I"

	sym "S-p/I-COUNT-I", object	@ a static field with its value in the area
	.word 7
	end "S-p/I-COUNT-I"

	.word 0x4A4F4203, 0, 0, 0	@ method header
	sym "M-p/B-tramp()-V", function	@ a direct trampoline
	b.w "V-p/B-work()-V"
	end "M-p/B-tramp()-V"

	sym "V-p/B-work()-V", function
	bx lr
	end "V-p/B-work()-V"
	.align 2

	sym "M-p/B-ping()-V", function	@ a cycle of trampolines
	b.w "M-p/B-pong()-V"
	end "M-p/B-ping()-V"
	sym "M-p/B-pong()-V", function
	b.w "M-p/B-ping()-V"
	end "M-p/B-pong()-V"

	.ascii "SOAR"	@ trailer

	@ A native method and an instance field (its offset in the object).
	.global "M-p/A-helper()-V"
	.global "I-p/A-value-J"
	.set "I-p/A-value-J", 8

	.data
	.global "__icetea___6text_6soar_6S2$$Base"
"__icetea___6text_6soar_6S2$$Base":
	.word 1, 2
	.size "__icetea___6text_6soar_6S2$$Base", 8
	.global "__icetea___6text_6soar_6S3$$Base", "__icetea___6text_6soar_6S4$$Base"
	.global "__icetea___6text_6soar_6S5$$Base", "__icetea___6text_6soar_6S6$$Base"
"__icetea___6text_6soar_6S3$$Base":
"__icetea___6text_6soar_6S4$$Base":
"__icetea___6text_6soar_6S5$$Base":
"__icetea___6text_6soar_6S6$$Base":

	.bss
	.irp n, 1, 2, 4, 8
	.global __icetea___6bss_6soar_6BT\n\()$$Base
__icetea___6bss_6soar_6BT\n\()$$Base:
	.space 4 * \n
	.size __icetea___6bss_6soar_6BT\n\()$$Base, 4 * \n
	.endr
