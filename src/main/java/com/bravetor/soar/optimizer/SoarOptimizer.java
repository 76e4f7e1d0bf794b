/*
 * Serves as the entry point and as the 32-bit variant of the generator. run parses the arguments,
 * builds a file-backed provider named after the image, copies the options into the context and
 * calls generate. It then turns the error handler's state into an exit status. The overrides
 * supply what the generator asks for: the Loader, section extraction, target machine, build
 * result, link context and base address.
 */
package com.bravetor.soar.optimizer;

import com.bravetor.soar.optimizer.builder.BuildOptions;
import com.bravetor.soar.optimizer.builder.ElfBuilder;
import com.bravetor.soar.optimizer.model.MemoryLayout;
import com.bravetor.soar.optimizer.output.layout.SectionLayout;
import com.bravetor.soar.optimizer.session.LinkContext;
import com.is2t.elf.model.ElfFile;

import SOAR2O.lang.annotation.Nullable;
import ist.microjvm.VmSymbols;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** The optimizer for 32-bit targets, and its start: {@code soar-o [-o DIR] [-source] [-map] [-post] IMAGE}. */
public class SoarOptimizer extends AbstractSoarGenerator {

	/** Reads and writes plain files; the outputs are named after the image. */
	static class FileOutputProvider implements OutputProvider {
		private final String name;

		FileOutputProvider(@Nullable String image) {
			String fileName = image == null ? "" : new File(image).getName(); //$NON-NLS-1$
			int dot = fileName.lastIndexOf('.');
			// Example: "build/app.out" gives "app". A name such as ".image" keeps its dot, because
			// the dot must come after index 0, and a null image gives an empty name.
			this.name = dot > 0 ? fileName.substring(0, dot) : fileName;
		}

		@Override
		public OutputStream openOutput(String path) throws IOException {
			return new FileOutputStream(path);
		}

		@Override
		@Nullable
		public byte[] readInput(String name) {
			try {
				// A read failure becomes null, as the interface allows, instead of being thrown.
				return Files.readAllBytes(Path.of(name));
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		public String getName() {
			return name;
		}
	}

	public SoarOptimizer(OutputProvider outputProvider) {
		super(outputProvider, 4);
	}

	public static void main(String[] args) {
		System.exit(run(args));
	}

	/** Runs the optimizer on the command line's image; returns the exit status, 1 when it failed. */
	public static int run(String[] args) {
		String image = null;
		String outputDirectory = ""; //$NON-NLS-1$
		boolean source = false, map = false, post = false;
		for (int i = 0; i < args.length; i++) {
			// Any argument that is not one of the options is taken as the image, so when there are
			// several the last one wins.
			switch (args[i]) {
			case "-o": //$NON-NLS-1$
				String directory = args[++i];
				// The separator is added when it is missing, so the directory can be put directly
				// in front of file names, as OptimizerContext expects.
				outputDirectory = directory.endsWith(File.separator) ? directory : directory + File.separator;
				break;
			case "-source": //$NON-NLS-1$
				source = true;
				break;
			case "-map": //$NON-NLS-1$
				map = true;
				break;
			case "-post": //$NON-NLS-1$
				post = true;
				break;
			default:
				image = args[i];
			}
		}
		SoarOptimizer optimizer = new SoarOptimizer(new FileOutputProvider(image));
		OptimizerContext context = optimizer.getContext();
		context.sharedObjectFilename = image;
		context.outputDirectory = outputDirectory;
		context.codeGenerated = source;
		context.mapGenerated = map;
		context.postProcessed = post;
		optimizer.setLogLevel(1);
		optimizer.generate();
		// Failures reported to the error handler decide the status: 1 if any was recorded,
		// otherwise 0.
		return optimizer.getErrorHandler().hasFailed() ? 1 : 0;
	}

	@Override
	protected Loader createLoader(String sharedObjectFile, ElfFile sharedObject) {
		return new Loader(this, sharedObjectFile, sharedObject);
	}

	@Override
	protected SectionLayout computeSection(ElfBuilder elfBuilder) {
		return extractSection(elfBuilder, true);
	}

	@Override
	protected int getTargetKind() {
		ElfFile object = sharedObject;
		assert object != null;
		// The target kind is the ELF machine field of the loaded image, so sharedObject must be
		// loaded by now, as the assertion checks.
		return object.machine;
	}

	/** The built area is the first segment of the image. */
	@Override
	protected BuildOptions.BuildResult createBuildResult(BuildOptions elfBuilder) {
		// The result names FIRST_SEGMENT_BASE, so ElfBuilder.apply places that symbol over the
		// built area.
		return new BuildOptions.BuildResult(VmSymbols.FIRST_SEGMENT_BASE);
	}

	@Override
	protected LinkContext createLinkContext(MemoryLayout state, ElfBuilder builder) {
		return new LinkContext(state, builder);
	}

	@Override
	public long getBaseAddress() {
		return 0;
	}
}
