package com.sollaria.lib;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileHelper {
	/**
	 * Writes content to a temporary file in the folder above the target's folder, then renames it
	 * into place, so a reader polling the target's folder never sees a half-written file. Without
	 * overwrite, an existing target throws.
	 */
	public static void writeAtomically(String content, File file, boolean overwrite) throws Exception {
		if (!overwrite && file.exists()) {
			throw new FileAlreadyExistsException(file.getAbsolutePath());
		}
		Path tmp = Files.createTempFile(file.getAbsoluteFile().getParentFile().getParentFile().toPath(), "intercom-", ".tmp");
		try {
			Files.write(tmp, content.getBytes(StandardCharsets.UTF_8));
			Files.move(tmp, file.toPath(), StandardCopyOption.ATOMIC_MOVE);
		} finally {
			Files.deleteIfExists(tmp);
		}
	}
}
