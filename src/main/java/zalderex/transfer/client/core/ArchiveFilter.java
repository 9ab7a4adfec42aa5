/*
 * Bundles the incoming files into one temporary zip and passes it on first in the returned list,
 * followed by the files whose extensions are in the ignore list, which pass through unzipped.
 * Listeners hear of the archive only once it has passed the size limit.
 */
package zalderex.transfer.client.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Puts the files into one zip archive in "tmpfolder" (else java.io.tmpdir). Files whose
 * extension is in "zipignorelist" stay out of it and are sent as they are.
 */
public class ArchiveFilter implements Filter {

	public List filter(TransferController tc, List files) throws ClientException {
		List ret = new ArrayList();
		List zipped = new ArrayList();
		Iterator iter = files.iterator();
		while (iter.hasNext()) {
			File file = (File) iter.next();
			// The split keeps the original order within each group.
			if (tc.inList(file, tc.zipIgnoreList)) {
				ret.add(file);
			} else {
				zipped.add(file);
			}
		}
		if (!zipped.isEmpty()) {
			File archive = null;
			try {
				File folder = new File(tc.tmpDir != null ? tc.tmpDir : System.getProperty("java.io.tmpdir"));
				// The archive gets a unique name in the folder and is removed at JVM exit.
				archive = File.createTempFile("upload", ".zip", folder);
				archive.deleteOnExit();
				zip(zipped, archive);
			} catch (IOException e) {
				throw new ClientException(e.toString());
			}
			// A zipMaxSize of zero or less turns the limit off; an archive over it is deleted
			// before the failure is reported with its name.
			if (tc.zipMaxSize > 0 && archive.length() > tc.zipMaxSize) {
				archive.delete();
				throw new ClientException("compressed max size exceeded", archive.getName());
			}
			tc.fireCompressed(zipped, archive);
			ret.add(0, archive);
		}
		return ret;
	}

	private void zip(List files, File archive) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archive));
		try {
			byte[] buffer = new byte[8192];
			Iterator iter = files.iterator();
			while (iter.hasNext()) {
				File file = (File) iter.next();
				// Entries carry only the file name, so every file lands at the archive root
				// whatever folder it came from.
				zos.putNextEntry(new ZipEntry(file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					int n;
					while ((n = in.read(buffer)) != -1) {
						zos.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				zos.closeEntry();
			}
		} finally {
			zos.close();
		}
	}
}
