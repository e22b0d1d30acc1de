package com.jalvilin.isynk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import org.sqlite.SQLiteConfig;

public class ISynk {

	// Query to check all AlbumRoot
	private final static String SQL_CHECK_ALBUM_ROOT = "SELECT id, label, type, identifier, specificPath FROM AlbumRoots";

	// Query to find all images carrying a given tag
	private final static String SQL_GET_IMAGES = "SELECT Images.id, Images.name, Albums.relativePath, AlbumRoots.id as rootid FROM Images, Albums, AlbumRoots WHERE Albums.id=Images.album AND AlbumRoots.id=Albums.albumRoot AND Images.id IN (SELECT DISTINCT Images.id FROM Images, ImageTags, Tags WHERE Images.id = ImageTags.imageid AND ImageTags.tagid=Tags.id and Tags.name=?)";

	// Query to check if an image still carries a given tag
	private final static String SQL_CHECK_IMAGE = "SELECT Images.id FROM Images, ImageTags, Tags WHERE Images.id = ImageTags.imageid AND ImageTags.tagid=Tags.id and Images.id=? AND Tags.name=?";

	/**
	 * Returned by getAlbumPath in place of a path and compared with equals in synk. A root path
	 * must never equal these texts.
	 */
	private final static String NOTFOUND = "ISYNKNOTFOUND";

	private final static String NOTMOUNTED = "ISYNKNOTMOUNTED";

	private final static String VERSION = "V1.0 - Feb 2 2011";

	private enum OS {
		LINUX, WINDOWS, OTHER
	}

	private static OS SYSTEM_OS;

	static {
		if (System.getProperty("os.name").toLowerCase().contains("linux")) {
			SYSTEM_OS = OS.LINUX;
		} else if (System.getProperty("os.name").toLowerCase()
				.contains("windows")) {
			SYSTEM_OS = OS.WINDOWS;
		} else {
			SYSTEM_OS = OS.OTHER;
		}
	}

	private Connection conn;

	public ISynk(String db) {

		try {
			Class.forName("org.sqlite.JDBC");
		} catch (ClassNotFoundException e) {
			System.err.println("SQLite JDBC driver not found ...");
		}

		try {
			SQLiteConfig cfg = new SQLiteConfig();
			// This program only reads the Digikam database and never writes to it.
			cfg.setReadOnly(true);
			conn = DriverManager.getConnection("jdbc:sqlite:" + db,
					cfg.toProperties());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void terminate() {
		try {
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An SQL failure is only printed, and the map filled so far is returned.
	 */
	private TreeMap<Integer, AlbumRoot> loadAlbumRoots() {

		TreeMap<Integer, AlbumRoot> albumRoots = new TreeMap<Integer, AlbumRoot>();
		ResultSet rs;
		String albumLabel, albumIdentifier, albumspecificPath, albumPath;
		int albumId, albumType;

		try {
			PreparedStatement prep = conn
					.prepareStatement(SQL_CHECK_ALBUM_ROOT);
			rs = prep.executeQuery();
			System.out.print("Loading AlbumRoots...");
			while (rs.next()) {
				albumId = rs.getInt("id");
				albumLabel = rs.getString("label");
				albumType = rs.getInt("type");
				albumIdentifier = rs.getString("identifier");
				albumspecificPath = rs.getString("specificPath");
				albumPath = getAlbumPath(albumType, albumIdentifier,
						albumspecificPath);
				albumRoots.put(albumId, new AlbumRoot(albumId, albumLabel,
						albumPath));
			}
			rs.close();
			prep.close();
			System.out.println("OK");
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return albumRoots;
	}

	/**
	 * This function synks the iTunes folder with Digikam. In a few steps:
	 * 
	 * -Load all AlbumRoots. In Digikam, albums (the ones we're interested in)
	 * are root based, and need to be loaded first.
	 * 
	 * -Delete all images that are no longer tagged
	 * 
	 * -Delete empty albums
	 * 
	 * -Check each image tagged appropriately and copy the missing ones
	 * 
	 * 
	 * @param tag
	 * @param directory
	 */
	public void synk(String tag, File directory) {

		ResultSet rs;
		File newDir, newFile;
		String imagePath, albumRootPath;
		int id, rootid;

		// Roots are resolved once, before both passes, so each root's mount state is read a single
		// time per run.
		TreeMap<Integer, AlbumRoot> albumRoots = loadAlbumRoots();

		try {

			// First go through the iPhotoSync directory and delete photos that
			// are no longer tagged
			File[] children = directory.listFiles();
			String childName;
			for (int i = 0; i < children.length; i++) {
				File childdir = children[i];
				// The iPod cache folder is never touched, and plain files directly under the
				// export directory are ignored.
				if (!childdir.getName().equals("iPod Photo Cache")
						&& childdir.isDirectory()) {

					File[] childfiles = childdir.listFiles();
					for (int j = 0; j < childfiles.length; j++) {
						File child = childfiles[j];
						childName = child.getName();
						// Only names of digits plus a .jpg extension in any letter case are
						// checked. These are the names this class creates; any other file is left
						// in place.
						if (childName.matches("\\d+\\.[jJ][pP][gG]")) {

							PreparedStatement prep = conn
									.prepareStatement(SQL_CHECK_IMAGE);

							// The digits before the first '.' are the Digikam image id, e.g.
							// "1234.jpg" gives 1234. Digits too many for an id are not a name this
							// class creates, so that file is left in place.
							try {
								prep.setInt(1, Integer.parseInt(childName
										.substring(0, childName.indexOf('.'))));
							} catch (NumberFormatException e) {
								prep.close();
								continue;
							}
							prep.setString(2, tag);

							rs = prep.executeQuery();
							if (!rs.next()) {
								System.out.println("Removing image: "
										+ childdir.getName() + "/" + childName);
								child.delete();
							}

							rs.close();
							prep.close();

						}
					}
					// We now delete the directory if it's empty ...
					if (childdir.list().length == 0) {
						System.out.println("Removing Album: "
								+ childdir.getName());
						childdir.delete();
					} else {
						// ... or if only a Thumbs.db file is left
						childfiles = childdir.listFiles();
						if (childfiles.length == 1
								&& childfiles[0].getName().equals("Thumbs.db")) {
							System.out.println("Removing Album: "
									+ childdir.getName());
							childfiles[0].delete();
							childdir.delete();
						}
					}
				}
			}

			PreparedStatement prep = conn.prepareStatement(SQL_GET_IMAGES);
			prep.setString(1, tag);

			rs = prep.executeQuery();
			while (rs.next()) {
				id = rs.getInt("id");
				rootid = rs.getInt("rootid");

				albumRootPath = albumRoots.get(rootid).getPath();

				// If the AlbumRoot is not found, skip it - this can happen in
				// two cases: When a device isn't currently connected, or (on
				// Linux) isn't currently mounted.
				if (albumRootPath.equals(NOTFOUND)) {
					System.out.println("\tImage " + id
							+ " is on a device which is not currently connected\t\t");
					continue;
				}
				// If the device it's not mounted, ignore it too ...
				if (albumRootPath.equals(NOTMOUNTED)) {
					System.out.println("\tImage " + id
							+ " is on a device which is not currently mounted\t\t");
					continue;
				}

				// Collapses the doubled slash that appears when the root path ends in "/" or
				// relativePath is "/", e.g. "/media/disk/" + "/Trips" + "/" + "a.jpg" gives
				// "/media/disk/Trips/a.jpg".
				imagePath = (albumRootPath + rs.getString("relativePath")
						+ "/" + rs.getString("name")).replace("//", "/");

				// Here we have an interesting problem:
				// In Digikam, id is the UID of the image
				// However, names are not and can vary from pictures to
				// pictures

				// Now, we want to make sure the folder structure is respected
				// since duplicate names can be an issue, we try to respect the
				// root based system in the relative path in albums
				String[] part = imagePath.split("/");
				// The destination album is the image's immediate parent folder, e.g.
				// "/home/u/Pictures/2010/Trips/a.jpg" gives "Trips". Same-named folders from
				// different roots end up in one destination directory.
				String albumName = part[part.length - 2];

				// Create the directory if it doesn't exist already
				newDir = new File(directory, albumName);
				if (!newDir.exists()) {
					newDir.mkdir();
				}
				// Now we check the file
				newFile = new File(newDir, id + ".jpg");
				if (!newFile.exists()) {
					System.out.println("Adding new Image: " + albumName + "/"
							+ String.valueOf(id) + ".jpg");
					// A failed copy is printed, and the other images are still copied.
					try {
						Files.copy(Paths.get(imagePath),
								Paths.get(newDir.getAbsolutePath(),
										String.valueOf(id) + ".jpg"));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}

			rs.close();
			prep.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the absolute path to an album
	 * 
	 * @param albumType
	 * 
	 * @param albumIdentifier
	 * @param albumspecificPath
	 * @return The albums absolute path, an empty string, or a marker telling
	 *         the device is not found or not mounted
	 */
	private String getAlbumPath(int albumType, String albumIdentifier,
			String albumspecificPath) {

		String albumPath = "";

		// Keeps "null" out of the concatenated path.
		if (albumspecificPath == null) {
			albumspecificPath = "";
		}

		// TODO: Current known albumType:
		// Volume: 1 - Volume/Partition
		// Partition 2 - Volume/Partition
		// Path : 3 - Path Only (common with system)

		// Linux: Find the path for partition based on UID

		if ((albumType == 1 || albumType == 2) && SYSTEM_OS == OS.LINUX) {

			// The identifier is expected to hold "uuid="; the text after it is the partition UUID.
			String uuid = albumIdentifier.split("uuid=")[1];

			File device = new File("/dev/disk/by-uuid/" + uuid);

			try {
				// First check if the device is available. That way we know
				// it's connected
				if (device.exists()) {
					// The by-uuid entry resolves to the real device node, e.g. "/dev/sdb1", which
					// is then looked up in mtab.
					String deviceName = device.getCanonicalPath();

					// Now check if it's been mounted
					BufferedReader input = new BufferedReader(
							new FileReader("/etc/mtab"));
					String line;
					String mountPoint = "";
					boolean found = false;
					while ((line = input.readLine()) != null && !found) {
						// If the sample actually contains the full device
						// name, it's easy to know it's a match (edge
						// case mostly)
						if (line.contains(deviceName)) {
							// In an mtab line the first space-separated field is the device and
							// the second is the mount point.
							mountPoint = line.split(" ")[1];
							found = true;
						} else {
							// Otherwise we can only hope there's a shortcut
							// like /dev/proxy or /dev/root
							device = new File(line.split(" ")[0]);
							if (device.exists()) {
								String mtabDeviceName = device
										.getCanonicalPath();
								if (deviceName.equals(mtabDeviceName)) {
									mountPoint = line.split(" ")[1];
									found = true;
								}
							}
						}
					}
					input.close();

					if (found) {
						albumPath = mountPoint + albumspecificPath;
					} else {
						albumPath = NOTMOUNTED;
					}

				} else {
					albumPath = NOTFOUND;
				}
			} catch (IOException e) {
				albumPath = NOTFOUND;
			}

		} else if (albumType == 3 || SYSTEM_OS == OS.WINDOWS) {

			try {
				albumPath = URLDecoder.decode(albumIdentifier.split(
						"mountpath=")[1], "UTF-8")
						+ albumspecificPath;
				// Strips one trailing slash so the path text can be matched inside mtab lines and
				// joined with relativePath.
				if (albumPath.charAt(albumPath.length() - 1) == '/') {
					albumPath = albumPath.substring(0, albumPath.length() - 1);
				}
				boolean found = false;
				if (SYSTEM_OS == OS.LINUX) {
					BufferedReader input = new BufferedReader(new FileReader(
							"/etc/mtab"));
					String line;
					// On Linux the root counts as mounted only if its whole path text appears
					// somewhere in an mtab line.
					while ((line = input.readLine()) != null && !found) {
						if (line.contains(albumPath)) {
							found = true;
						}
					}
					input.close();
				} else if (SYSTEM_OS == OS.WINDOWS
						&& (new File(albumPath)).isDirectory()) {
					found = true;
				}
				if (!found) {
					albumPath = NOTMOUNTED;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Other types on a system that is neither Linux nor Windows fall through with an empty
		// path. The markers pass through unchanged because they contain no "//".
		return albumPath.replace("//", "/");
	}

	/**
	 * @param args
	 *            Expect the export tag as the first argument and the destination
	 *            as the second.
	 */
	public static void main(String[] args) {

		// Find the location of the Digikam settings
		String kdeLocalPrefix = null;

		System.out.println("iSynk " + VERSION);
		System.out.println("Report bugs to <bugs@isynk.example>\n");

		// Compares at most the first three characters as a number, e.g. "1.8.0_292" gives 1.8 and
		// "17" gives 17.
		String javaVersion = System.getProperty("java.version");
		if (Float.valueOf(javaVersion.substring(0, Math.min(3, javaVersion.length()))) < Float
				.valueOf("1.7")) {
			System.err.println("iPhotoSynk needs at least Java version 1.7");
			return;
		}

		// Only Linux gets past this check, so getAlbumPath's Windows branches are not reached from
		// main.
		if (SYSTEM_OS == OS.OTHER || SYSTEM_OS == OS.WINDOWS) {
			System.err.println("iPhotoSynk is only supported on Linux for now");
			return;
		}

		try {
			Process p = Runtime.getRuntime().exec(
					"kde4-config --localprefix");
			BufferedReader input = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			kdeLocalPrefix = input.readLine();
			input.close();
		} catch (IOException e) {

		}

		if (kdeLocalPrefix == null) {
			try {
				Process p = Runtime.getRuntime().exec(
						"kde-config --localprefix");
				BufferedReader input = new BufferedReader(new InputStreamReader(
						p.getInputStream()));
				kdeLocalPrefix = input.readLine();
				input.close();
			} catch (IOException e) {

			}
		}

		if (kdeLocalPrefix == null) {
			String userHome = null;
			if (SYSTEM_OS == OS.WINDOWS) {
				Map<String, String> env = System.getenv();
				if (env.containsKey("APPDATA")) {
					userHome = env.get("APPDATA");
				}
			}

			if (userHome == null) {
				userHome = System.getProperty("user.home");
			}

			System.out
					.println("Cannot find kde4-config or kde-config ... assuming default path in "
							+ userHome + "/.kde\n");
			// The prefix is joined directly with "share/config/...", so like kde-config's output
			// it has to end with "/".
			kdeLocalPrefix = userHome + "/.kde/";
		}

		String digikamrcPath = kdeLocalPrefix + "share/config/digikamrc";
		String dbType = null;
		String dbName = null;

		try {
			BufferedReader input = new BufferedReader(new FileReader(
					digikamrcPath));
			String line;
			while ((line = input.readLine()) != null) {
				// The value is everything after the first '='. A later matching line overwrites an
				// earlier one.
				if (line.contains("Database Type")) {
					dbType = line.substring(line.indexOf('=') + 1,
							line.length());
				} else if (line.contains("Database Name")) {
					dbName = line.substring(line.indexOf('=') + 1,
							line.length());
				}
			}
			input.close();
		} catch (Exception e) {
			System.err
					.println("Cannot read Digikam configuration file at "
							+ digikamrcPath);
			return;
		}

		// TODO: Support other SQL database
		if (!"QSQLITE".equals(dbType)) {
			System.err
					.println("Database Backend is not SQLite, currently unsupported");
			return;
		}

		if (args.length < 2) {
			System.err
					.println("Usage: java -jar iSynk.jar ExportTag iTunesDir");
			System.err
					.println("ExportTag: the tag used in Digikam to identify pictures to be synced");
			System.err
					.println("iTunesDir: the folder you are syncing in iTunes");
			System.exit(1);
		}

		// Then check destination directory
		File directory = new File(args[1]);
		if (!directory.exists()) {
			System.err.println(args[1] + " doesn't exist");
			System.exit(1);
		}
		if (!directory.isDirectory()) {
			System.err.println(args[1] + " is not a directory");
			System.exit(1);
		}

		// dbName is used as a directory and joined directly with the file name, so it has to end
		// with a separator.
		ISynk ips = new ISynk(dbName + "digikam4.db");
		ips.synk(args[0], directory);
		System.out.println("Sync finished");
		ips.terminate();

		return;
	}
}
