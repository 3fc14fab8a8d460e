package it.renvalor.transferclient.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class FileUtils {

	// caratteri non ammessi nei nomi di file (profili, server)
	private static final String FORBIDDEN_CHARS = "\\/:*?\"<>|";

	// cancella un file o una cartella con tutto il suo contenuto; un percorso inesistente non e' un errore
	public static void removeRecursive(Path path) throws IOException {
		if (!Files.exists(path)) return;
		try (Stream<Path> walk = Files.walk(path)) {
			for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(p);
			}
		}
	}

	// true se il nome puo' essere usato come nome di file
	public static boolean checkFsRequirements(String name) {
		if (name == null || name.trim().isEmpty()) return false;
		for (char c : name.toCharArray()) {
			if (FORBIDDEN_CHARS.indexOf(c) >= 0) return false;
		}
		return true;
	}
}
