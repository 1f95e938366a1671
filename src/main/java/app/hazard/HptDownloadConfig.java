/*
 * Supplies clip video by finding the clip's bytes inside a downloaded zip without extracting it.
 * getUri returns null, so callers fall back to getAssetFileDescriptor, which tries each zip in
 * turn. Each zip's end record and central directory are parsed at the ZIP format's fixed offsets.
 * A match yields a descriptor whose offset and length frame the stored entry's raw bytes, which a
 * MediaPlayer reads directly. The class holds no state, so it writes nothing to a Parcel and comes
 * back as a new instance.
 */
package app.hazard;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import com.lanrizo.theorytest.auxiliary.AppHelper;

import common.UriSupplier;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The app's clips are the stored (uncompressed) entries "<key>.mp4" of the downloaded zips,
 * combined.zip and then cgiExtraVideos.zip; each is handed out as a slice of its zip file.
 */
public class HptDownloadConfig implements UriSupplier {

    public HptDownloadConfig() {
    }

    @Override
    public Uri getUri(Context context, String key) {
        return null;
    }

    @Override
    public AssetFileDescriptor getAssetFileDescriptor(Context context, String key) {
        // The combined zip is searched first, so a clip present in both zips comes from it. A
        // missing zip is skipped, and a read error is logged before the next zip is tried.
        for (String zipPath : new String[] {AppHelper.getCombinedZipPath(context), AppHelper.getCgiVideosZipPath(context)}) {
            File zip = new File(zipPath);
            if (!zip.exists()) {
                continue;
            }
            try {
                AssetFileDescriptor afd = findStoredEntry(zip, key + ".mp4");
                if (afd != null) {
                    return afd;
                }
            } catch (IOException e) {
                AppHelper.logMessage(context, "HptDownloadConfig: cannot read " + zipPath + ": " + e);
            }
        }
        return null;
    }

    /**
     * Looks the entry up in the zip's central directory and returns where its data lies.
     */
    private static AssetFileDescriptor findStoredEntry(File zip, String name) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(zip, "r")) {
            // the end of central directory record (22 bytes) is followed by a comment of up to 64 KB
            int tailLength = (int) Math.min(file.length(), 22 + 0xFFFF);
            byte[] tail = new byte[tailLength];
            file.seek(file.length() - tailLength);
            file.readFully(tail);
            ByteBuffer end = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
            // For a file shorter than 22 bytes, e starts negative and the method returns null
            // without scanning.
            int e = tailLength - 22;
            // Scans backward from the last possible record start for the end-of-central-directory
            // signature, so the match nearest the end of the file is used.
            while (e >= 0 && end.getInt(e) != 0x06054b50) {
                e--;
            }
            if (e < 0) {
                return null;
            }
            // Within the end record, offset 10 holds the total entry count (16 bits, masked to
            // unsigned), offset 12 the directory size and offset 16 the directory's start.
            int entries = end.getShort(e + 10) & 0xFFFF;
            byte[] directory = new byte[end.getInt(e + 12)];
            file.seek(end.getInt(e + 16) & 0xFFFFFFFFL);
            file.readFully(directory);

            ByteBuffer dir = ByteBuffer.wrap(directory).order(ByteOrder.LITTLE_ENDIAN);
            // p walks the central directory headers. Each has 46 fixed bytes followed by its name,
            // extra field and comment, and offset 28 holds the name length.
            for (int i = 0, p = 0; i < entries; i++) {
                int nameLength = dir.getShort(p + 28) & 0xFFFF;
                String entryName = new String(directory, p + 46, nameLength, StandardCharsets.UTF_8);
                // Only entries with compression method 0 (stored) qualify, because their bytes are
                // the clip itself. A name such as "videos/cgi3.mp4" also matches "cgi3.mp4"
                // through the slash suffix.
                if (dir.getShort(p + 10) == 0 && (entryName.equals(name) || entryName.endsWith("/" + name))) {
                    long headerOffset = dir.getInt(p + 42) & 0xFFFFFFFFL;
                    byte[] header = new byte[30];
                    file.seek(headerOffset);
                    file.readFully(header);
                    ByteBuffer local = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    // The data starts after the local header's 30 fixed bytes plus that header's
                    // own name and extra lengths, which can differ from the central copy. For
                    // example, a header at 1000 with a 20-byte name and no extra field gives 1050.
                    long dataOffset = headerOffset + 30 + (local.getShort(26) & 0xFFFF) + (local.getShort(28) & 0xFFFF);
                    // The descriptor opens its own handle on the zip, so it stays usable after the
                    // RandomAccessFile closes. Offset 20 of the central header gives the
                    // compressed size, which for stored data is the clip's length.
                    return new AssetFileDescriptor(ParcelFileDescriptor.open(zip, ParcelFileDescriptor.MODE_READ_ONLY),
                            dataOffset, dir.getInt(p + 20) & 0xFFFFFFFFL);
                }
                // Moves to the next header. For example, 46 fixed bytes, an 8-byte name, no extra
                // field and no comment move p on by 54.
                p += 46 + nameLength + (dir.getShort(p + 30) & 0xFFFF) + (dir.getShort(p + 32) & 0xFFFF);
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Each unparcelled copy is a fresh instance, which matches writeToParcel writing nothing.
     */
    public static final Creator<HptDownloadConfig> CREATOR = new Creator<HptDownloadConfig>() {
        @Override
        public HptDownloadConfig createFromParcel(Parcel in) {
            return new HptDownloadConfig();
        }

        @Override
        public HptDownloadConfig[] newArray(int size) {
            return new HptDownloadConfig[size];
        }
    };
}
