/*
 * Tests ISynk end to end against a real SQLite file built from stubs/digikam4.sql plus rows each
 * test supplies. The main-path tests write a digikamrc under a temporary KDE home, put the stubs
 * folder first on PATH, and start ISynk.main in a child JVM so its exit code and merged console
 * output can be checked. The pruning test instead calls the constructor, synk and terminate in
 * this JVM with System.out captured. Each test keeps its database, KDE home, user.home and export
 * folder inside its own temp directory.
 */
package com.jalvilin.isynk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ISynkTest {

	// A type 3 root on "/" resolves to an empty root path, since every mtab line contains "", so
	// an album's relativePath can be an absolute temp folder.
	private static final String ROOT_ON_SLASH = "INSERT INTO AlbumRoots VALUES (1, 'Photos', 3, 'volumeid:?mountpath=%2F', '')";

	/**
	 * JUnit fills this with a fresh directory before each test and deletes it afterwards, so files
	 * from one test never reach the next.
	 */
	@TempDir
	Path tmp;

	@Test
	void mainMirrorsTaggedImagesIntoTheExportDirectory() throws Exception {
		// Because the root resolves to an empty path, this absolute folder is used as the album's
		// relativePath.
		Path trips = Files.createDirectories(tmp.resolve("photos/Trips"));
		Files.write(trips.resolve("a.jpg"), new byte[] { 1, 2, 3 });
		Files.write(trips.resolve("b.jpg"), new byte[] { 4, 5 });
		// Images 1 to 3 carry tag 1, named iPod, and image 4 only tag 2; gone.jpg and c.jpg are
		// never created on disk.
		Path db = createDatabase(ROOT_ON_SLASH,
				"INSERT INTO Albums VALUES (1, 1, '" + trips + "')",
				"INSERT INTO Images VALUES (1, 1, 'a.jpg'), (2, 1, 'gone.jpg'), (3, 1, 'b.jpg'), (4, 1, 'c.jpg')",
				"INSERT INTO Tags VALUES (1, 'iPod'), (2, 'Other')",
				"INSERT INTO ImageTags VALUES (1, 1), (2, 1), (3, 1), (4, 2)");
		// Old/4.JPG stands for image 4, which lacks the iPod tag, so its folder is expected to
		// vanish, while notes.txt and the 11-digit 12345678901.jpg are expected to stay.
		Path oldAlbum = Files.createDirectories(tmp.resolve("itunes/Old"));
		Files.write(oldAlbum.resolve("4.JPG"), new byte[0]);
		Path plainFile = Files.write(tmp.resolve("itunes/notes.txt"), new byte[0]);
		Path tooLongForAnId = Files.write(Files.createDirectories(tmp.resolve("itunes/Trips"))
				.resolve("12345678901.jpg"), new byte[0]);

		// Export files are named by image id, so a.jpg with id 1 is expected at Trips/1.jpg and
		// b.jpg with id 3 at Trips/3.jpg.
		Result result = run(kdeHome(db, "QSQLITE"), "iPod", tmp.resolve("itunes").toString());

		// Passing the output as the message shows the child's log whenever the exit code check
		// fails.
		assertEquals(0, result.exitCode(), result.output());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(tmp.resolve("itunes/Trips/1.jpg")));
		assertArrayEquals(new byte[] { 4, 5 }, Files.readAllBytes(tmp.resolve("itunes/Trips/3.jpg")),
				"image 2's missing file stops no other copy");
		assertFalse(Files.exists(oldAlbum), "the untagged image's album is removed");
		assertTrue(Files.exists(plainFile));
		assertTrue(Files.exists(tooLongForAnId));
		assertTrue(result.output().contains("Sync finished"), result.output());
	}

	@Test
	void synkPrunesOnlyItsOwnAlbumsAndSkipsUnreachableRoots() throws Exception {
		// Root 2 is type 1 with a uuid that no connected disk has, and root 3 is type 3 on a mount
		// path that isn't mounted; each holds one iPod-tagged image.
		Path db = createDatabase(
				"INSERT INTO AlbumRoots VALUES (2, 'Card', 1, 'volumeid:?uuid=isynk-no-such-uuid', '/')",
				"INSERT INTO AlbumRoots VALUES (3, 'Share', 3, 'volumeid:?mountpath=%2Fisynk-not-mounted', '')",
				"INSERT INTO Albums VALUES (2, 2, '/Card'), (3, 3, '/Share')",
				"INSERT INTO Images VALUES (20, 2, 'a.jpg'), (30, 3, 'b.jpg')",
				"INSERT INTO Tags VALUES (1, 'iPod')",
				"INSERT INTO ImageTags VALUES (20, 1), (30, 1)");
		// Image 7 has no row, so every 7.* file here is stale; only Thumbs is expected to go,
		// while the cache folder and the 7.jpeg and x7.jpg files in Kept must survive.
		File itunes = tmp.resolve("itunes").toFile();
		File thumbsOnly = new File(itunes, "Thumbs");
		File cache = new File(itunes, "iPod Photo Cache");
		File kept = new File(itunes, "Kept");
		thumbsOnly.mkdirs();
		cache.mkdirs();
		kept.mkdirs();
		new File(thumbsOnly, "Thumbs.db").createNewFile();
		new File(thumbsOnly, "7.jpg").createNewFile();
		new File(cache, "7.jpg").createNewFile();
		new File(kept, "7.jpeg").createNewFile();
		new File(kept, "x7.jpg").createNewFile();

		// Calling synk directly means its messages are read from a captured System.out instead of
		// a child process.
		String output = synkCapturingOutput(db, "iPod", itunes);

		assertFalse(thumbsOnly.exists(), "an album left with Thumbs.db only is removed");
		assertTrue(new File(cache, "7.jpg").exists());
		assertTrue(new File(kept, "7.jpeg").exists());
		assertTrue(new File(kept, "x7.jpg").exists());
		// Each skipped image is reported by id, with different wording for a disconnected device
		// and an unmounted share, and no album folder is made for either root.
		assertTrue(output.contains("Image 20 is on a device which is not currently connected"), output);
		assertTrue(output.contains("Image 30 is on a device which is not currently mounted"), output);
		assertFalse(new File(itunes, "Card").exists());
		assertFalse(new File(itunes, "Share").exists());
	}

	@Test
	void mainRefusesWhatItCannotSync() throws Exception {
		Path db = createDatabase();
		// With no KDEHOME set, the expected message names the .kde folder under the user.home that
		// run gives the child, where no digikamrc exists.
		Result result = run(Map.of("PATH", Files.createDirectories(tmp.resolve("empty")).toString()));
		assertTrue(result.output().contains("Cannot read Digikam configuration file at " + tmp
				+ "/home/.kde/share/config/digikamrc"), result.output());

		result = run(kdeHome(db, "QMYSQL"), "iPod", tmp.toString());
		assertTrue(result.output().contains("Database Backend is not SQLite"), result.output());

		Map<String, String> kde = kdeHome(db, "QSQLITE");
		// One argument instead of two is expected to print the usage line and exit with 1.
		result = run(kde, "iPod");
		assertEquals(1, result.exitCode());
		assertTrue(result.output().contains("Usage: java -jar iSynk.jar ExportTag iTunesDir"), result.output());

		result = run(kde, "iPod", tmp.resolve("missing").toString());
		assertEquals(1, result.exitCode());
		assertTrue(result.output().contains("missing doesn't exist"), result.output());

		// Passing the database file itself as the export directory is expected to fail the
		// directory check.
		result = run(kde, "iPod", db.toString());
		assertEquals(1, result.exitCode());
		assertTrue(result.output().contains("digikam4.db is not a directory"), result.output());
	}

	/** Creates tmp/digikam4.db from stubs/digikam4.sql, then runs the given statements on it. */
	private Path createDatabase(String... inserts) throws Exception {
		Path db = tmp.resolve("digikam4.db");
		List<String> statements = new ArrayList<String>();
		// The script is split at each semicolon, so each piece must be one whole statement; the
		// blank piece after the final semicolon is skipped.
		for (String statement : Files.readString(Paths.get("stubs/digikam4.sql")).split(";")) {
			if (!statement.isBlank()) {
				statements.add(statement);
			}
		}
		// The inserts run after the schema, so the tables they fill already exist.
		statements.addAll(List.of(inserts));
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db);
				Statement stmt = conn.createStatement()) {
			for (String statement : statements) {
				stmt.executeUpdate(statement);
			}
		}
		return db;
	}

	/** The environment of a run whose stubs/kde4-config answers a KDE home whose digikamrc names db. */
	private Map<String, String> kdeHome(Path db, String dbType) throws Exception {
		Path kdeHome = tmp.resolve("kde");
		Path config = Files.createDirectories(kdeHome.resolve("share/config"));
		// Only the database's folder, with a trailing slash, goes in Database Name, and the
		// database itself is named digikam4.db inside that folder.
		Files.writeString(config.resolve("digikamrc"), "[Database Settings]\nDatabase Type=" + dbType
				+ "\nDatabase Name=" + db.getParent() + "/\n");
		// Stubs comes before the inherited PATH, so its kde4-config is found before any installed
		// one.
		return Map.of("KDEHOME", kdeHome.toString(), "PATH",
				Paths.get("stubs").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
	}

	/** Runs ISynk.main in a JVM of its own, since main calls System.exit, with user.home in tmp. */
	private Result run(Map<String, String> env, String... args) throws Exception {
		// The child uses the same java binary and class path as the test JVM, so it finds ISynk
		// and the SQLite driver.
		List<String> command = new ArrayList<String>(List.of(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + Files.createDirectories(tmp.resolve("home")), "-cp",
				System.getProperty("java.class.path"), ISynk.class.getName()));
		command.addAll(List.of(args));
		// Merging stderr into stdout gives one stream to read; reading it to the end before
		// waitFor keeps the child from stalling on a full pipe.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().putAll(env);
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Result(process.waitFor(), output);
	}

	private static String synkCapturingOutput(Path db, String tag, File directory) {
		// The original stream is kept so the finally block can restore it even when synk throws,
		// letting later tests print normally.
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
		try {
			ISynk isynk = new ISynk(db.toString());
			isynk.synk(tag, directory);
			isynk.terminate();
		} finally {
			System.setOut(out);
		}
		return captured.toString(StandardCharsets.UTF_8);
	}

	private record Result(int exitCode, String output) {
	}
}
