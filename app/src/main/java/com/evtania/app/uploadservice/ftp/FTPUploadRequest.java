/*
 * Uploads each added file over one FTP session: upload connects, logs in, sets passive mode and
 * binary type, then for each target returns to the login folder, enters or creates the remote
 * folder, stores the file under its own name and optionally sets its permissions. Progress is
 * reported after each file, and the last reply code and text become the ServerResponse. A failed
 * step throws an IOException, which UploadRequest treats as a failed attempt, and the session is
 * closed in the finally block once connected.
 */
package com.evtania.app.uploadservice.ftp;

import android.content.Context;

import com.evtania.app.uploadservice.ServerResponse;
import com.evtania.app.uploadservice.UploadInfo;
import com.evtania.app.uploadservice.UploadRequest;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An FTP upload of files into remote folders (through commons-net).
 */
public class FTPUploadRequest extends UploadRequest<FTPUploadRequest> {
    private final String server;
    private final int port;
    private String username;
    private String password;
    private boolean compressed;
    /**
     * Each entry is {File, remote folder or null, UnixPermissions or null}.
     */
    private final List<Object[]> targets = new ArrayList<>();

    public FTPUploadRequest(Context context, String server, int port) {
        super(context);
        this.server = server;
        this.port = port;
    }

    public FTPUploadRequest setUsernameAndPassword(String username, String password) {
        this.username = username;
        this.password = password;
        return this;
    }

    public FTPUploadRequest useCompressedFileTransferMode(boolean compressed) {
        this.compressed = compressed;
        return this;
    }

    public FTPUploadRequest addFileToUpload(String path, String remoteFolder, UnixPermissions permissions) {
        File file = checkedFile(path);
        files.add(file);
        targets.add(new Object[]{file, remoteFolder, permissions});
        return this;
    }

    @Override
    protected ServerResponse upload(UploadInfo info) throws IOException {
        FTPClient client = new FTPClient();
        // connect is outside the try, so a failed connect throws without a logout attempt.
        client.connect(server, port);
        try {
            if (!client.login(username, password)) {
                throw new IOException("ftp login refused: " + client.getReplyString());
            }
            client.enterLocalPassiveMode();
            client.setFileType(FTP.BINARY_FILE_TYPE);
            if (compressed) {
                client.setFileTransferMode(FTP.COMPRESSED_TRANSFER_MODE);
            }
            String home = client.printWorkingDirectory();
            long sent = 0;
            for (Object[] target : targets) {
                File file = (File) target[0];
                String folder = (String) target[1];
                // Going back to the login folder first makes every remote folder relative to it
                // rather than to the previous file's folder.
                if (home != null) {
                    client.changeWorkingDirectory(home);
                }
                // A null or empty folder stores into the login folder; otherwise a failed change
                // triggers one makeDirectory and a second change, which must succeed.
                if (folder != null && !folder.isEmpty() && !client.changeWorkingDirectory(folder)) {
                    client.makeDirectory(folder);
                    if (!client.changeWorkingDirectory(folder)) {
                        throw new IOException("ftp folder unavailable: " + client.getReplyString());
                    }
                }
                try (InputStream in = new FileInputStream(file)) {
                    if (!client.storeFile(file.getName(), in)) {
                        throw new IOException("ftp upload refused: " + client.getReplyString());
                    }
                }
                // Sends the octal text as a SITE command, e.g. CHMOD 644 report.pdf; skipped when
                // no permissions were given.
                if (target[2] != null && target[2].toString() != null) {
                    client.sendSiteCommand("CHMOD " + target[2] + " " + file.getName());
                }
                // Running total: files of 100 and 300 bytes report 100, then 400.
                sent += file.length();
                progress(info, sent);
            }
            // getBytes here uses the platform default charset.
            return new ServerResponse(client.getReplyCode(), client.getReplyString().getBytes());
        } finally {
            if (client.isConnected()) {
                try {
                    // A logout failure is swallowed so disconnect still runs.
                    client.logout();
                } catch (IOException ignored) {
                    // the connection is closed below regardless
                } finally {
                    client.disconnect();
                }
            }
        }
    }
}
