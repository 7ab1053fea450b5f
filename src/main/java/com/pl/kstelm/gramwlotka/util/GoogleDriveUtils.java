/*
 * Helpers over the Google Drive v3 files API. They build a credential with full Drive scope, walk
 * or create a folder path from the root, list the plain files in one folder, upload a local file
 * into given parents and delete by id. ensureFolderPath returns a one-element parent list that is
 * meant to be passed on to uploadFile or createFolder. Every call runs a network request
 * synchronously on the calling thread.
 */
package com.pl.kstelm.gramwlotka.util;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleDriveUtils {

    public static final String TAG = "GoogleDriveUtils";

    /**
     * An account stored in preferences wins only when both its name and its type are non-empty;
     * otherwise the given account name is selected.
     */
    public static GoogleAccountCredential getCredential(Context context, String accountName) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String settingsAccountName = sharedPreferences.getString("internal.settings.account_name", null);
        String accountType = sharedPreferences.getString("internal.settings.account_type", null);
        if (!TextUtils.isEmpty(settingsAccountName) && !TextUtils.isEmpty(accountType)) {
            credential.setSelectedAccount(new Account(settingsAccountName, accountType));
        } else {
            credential.setSelectedAccountName(accountName);
        }
        return credential;
    }

    @NonNull
    public static List<File> listFilesInFolder(Drive driveService, String folderId) throws IOException {
        // The query keeps only non-folder, non-trashed items whose direct parent is folderId, and
        // the field mask limits each result to its creation time, id, name and download link.
        FileList result = driveService.files().list()
                .setQ("mimeType!='application/vnd.google-apps.folder' AND trashed=false AND '" + folderId + "' in parents")
                .setFields("files(createdTime,id,name,webContentLink)")
                .execute();
        List<File> files = result.getFiles();
        // A response without a files list becomes an empty list, so callers can iterate without a
        // null check, as the NonNull annotation promises.
        if (files == null) {
            files = new ArrayList<>();
        }
        return files;
    }

    public static File findFolder(Drive driveService, String folderName, String parentId) throws IOException {
        FileList result = driveService.files().list()
                .setQ("mimeType='application/vnd.google-apps.folder' AND trashed=false AND name='" + folderName + "' AND '"
                        + parentId + "' in parents")
                .execute();

        File folder;
        // If several folders with the same name share one parent, the first one returned is used;
        // if none match, the result is null.
        if (result.getFiles().size() == 0) {
            folder = null;
        } else {
            folder = result.getFiles().get(0);
        }
        return folder;
    }

    public static File createFolder(Drive driveService, String folderName, List<String> parentIds) throws IOException {
        File fileMetadata = new File();
        fileMetadata.setName(folderName);
        fileMetadata.setParents(parentIds);
        // This mime type makes Drive create a folder rather than an ordinary file, and no content
        // is uploaded.
        fileMetadata.setMimeType("application/vnd.google-apps.folder");

        return driveService.files().create(fileMetadata).execute();
    }

    /**
     * The names are taken as a path from the Drive root. Each one is looked up under the previous
     * folder and created when it is missing. For ("A", "B"), A is found or created under the root,
     * then B under A, and the result is [id of B]. With no names at all, the result is an empty
     * list.
     */
    @NonNull
    public static List<String> ensureFolderPath(Drive driveService, String... folderNames) throws IOException {
        File folder = null;

        List<String> parentIds = new ArrayList<>();
        for (String folderName : folderNames) {
            // On the first name there is no folder yet, so the lookup runs under "root".
            folder = findFolder(driveService, folderName, folder == null ? "root" : folder.getId());
            // On the first name parentIds is still empty, so the folder is created without an
            // explicit parent.
            if (folder == null) {
                folder = createFolder(driveService, folderName, parentIds);
            }
            // The same list serves as the parent list for the next level's create call, so it must
            // be reset to hold only the current folder's id.
            parentIds.clear();
            parentIds.add(folder.getId());
        }
        return parentIds;
    }

    /**
     * The Drive file takes the local file's name. Writers may not share it and viewers may not
     * copy its content. The bytes are streamed from the local file with the given mime type.
     */
    public static File uploadFile(Drive driveService, List<String> parentIds, java.io.File fileToUpload, String mimeType, String description) throws IOException {
        File fileMetadata = new File()
                .setName(fileToUpload.getName())
                .setDescription(description)
                .setMimeType(mimeType)
                .setParents(parentIds)
                .setWritersCanShare(false)
                .setViewersCanCopyContent(false);

        FileContent mediaContent = new FileContent(mimeType, fileToUpload);

        return driveService.files().create(fileMetadata, mediaContent).execute();
    }

    @SuppressWarnings("unused")
    public static InputStream downloadFile(Drive driveService, File file) {
        if (file.getWebContentLink() != null && file.getWebContentLink().length() > 0) {
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                driveService.files().get(file.getId()).executeMediaAndDownloadTo(outputStream);
                return new ByteArrayInputStream(outputStream.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A failed delete is only logged, so callers get no signal that the file still exists.
     */
    public static void deleteFile(Drive driveService, String fileId) {
        try {
            driveService.files().delete(fileId).execute();
        } catch (IOException e) {
            Log.w(TAG, "An error occurred: " + e);
        }
    }
}
