package com.bridano.sdkandroid.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for saving files on the internal memory of the device
 */
public final class ManageFile {
    private static final String SEPARATOR = " - ";

    /**
     * Utility class, not instantiable
     */
    private ManageFile() {
    }

    /**
     * Resolve a file name inside a directory, refusing names that lead outside of it
     *
     * @param directory The directory that must contain the file
     * @param name The name of the file
     * @return File inside the directory
     * @throws FileNotFoundException if the name does not denote a file inside the directory
     */
    private static File fileInDirectory(File directory, String name) throws FileNotFoundException {
        // The name may contain separators or "..", so it is only trusted after the canonical check
        // below.
        File file = new File(directory, name);
        try {
            // The trailing separator keeps a sibling such as "videos2" from passing as inside
            // "videos"; canonical paths resolve ".." and links before the prefix test.
            String directoryPath = directory.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(directoryPath)) {
                return file;
            }
        } catch (IOException e) {
            Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
        }
        // Reached both when the name escapes the directory and when canonical paths cannot be
        // computed, so callers treat either as a missing file.
        throw new FileNotFoundException(name);
    }

    /**
     * Names of the directories used to store the files of the campaigns
     */
    public static enum DirectoryName {
        thumbnails, banners, videos, tmp
    }

    /**
     * Save a Bitmap to the internal memory of the phone
     *
     * @param context  Application context
     * @param bitmapImage Bitmap of the thumbnails store in the internal memory
     * @param dirName  The name of the directory where the file is store
     * @param campaign Current campaign
     */
    public static void saveDrawableToInternalSorage(Context context, Bitmap bitmapImage, String dirName, Campaign campaign) {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir(dirName, Context.MODE_PRIVATE);
        FileOutputStream fos;
        try {
            // The campaign file name is the key under which getThumbnailFromStorage later reads
            // the image back.
            File path = fileInDirectory(directory, campaign.getFileName());
            fos = new FileOutputStream(path);
            try {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            // Only banner failures are reported with their own message; every other directory is
            // reported as a thumbnail failure.
            if(dirName.equals(DirectoryName.banners.toString())) {
                new Analytics().sendAnalytics(BridaNoManagerBase.getInstance().getActivity(), Analytics.EventType.ERROR, Analytics.EventCategory.Error,
                        BridaNoManagerBase.getInstance().getSetting().getAnalyticsErrorLogCode(), "3506 : Banner file save failed", ManageFile.class.getSimpleName() + SEPARATOR + campaign.toString(),
                        BridaNoManagerBase.getInstance().getUserInfos().getAppName());
            }
            else {
                new Analytics().sendAnalytics(BridaNoManagerBase.getInstance().getActivity(), Analytics.EventType.ERROR, Analytics.EventCategory.Error,
                        BridaNoManagerBase.getInstance().getSetting().getAnalyticsErrorLogCode(), "3504 : Thumbnail file save failed", ManageFile.class.getSimpleName() + SEPARATOR + campaign.toString(),
                        BridaNoManagerBase.getInstance().getUserInfos().getAppName());
            }
        }
        // Runs even after a failed save, so the campaigns update callback fires for every banner
        // attempt.
        if(dirName.equals(DirectoryName.banners.toString())) {
            BridaNoManagerBase.getInstance().getBridaNoCallBack().bridaNoCampaignsUpdate();
        }
    }

    /**
     * Create a thumbnails from the video stored in the local file system
     *
     * @param context  Application context
     * @param campaign Current campaign
     * @return Bitmap Thumbnail
     */
    private static Bitmap createThumbnailFromVideo(Context context, Campaign campaign) {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getFilesDir();
        File path;
        try {
            // The movie lives directly in the files directory, not in one of the named
            // subdirectories.
            path = fileInDirectory(directory, campaign.getMovieName());
        } catch (FileNotFoundException e) {
            Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
            return null;
        }
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(path.getAbsolutePath());
        // getFrameAtTime takes microseconds, so the guaranteed duration is multiplied by 1000; a
        // duration of 5000 gives 5,000,000 us, which is 5 s only if the duration is in
        // milliseconds.
        Bitmap thumbnail = mediaMetadataRetriever.getFrameAtTime(campaign.getGuaranteedDuration() * 1000);
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
        }
        // A null frame is reported but still returned, so callers must handle a null thumbnail.
        if (thumbnail == null) {
            new Analytics().sendAnalytics(BridaNoManagerBase.getInstance().getActivity(), Analytics.EventType.ERROR, Analytics.EventCategory.Error,
                    BridaNoManagerBase.getInstance().getSetting().getAnalyticsErrorLogCode(), "3505 : Local thumbnail request failed", ManageFile.class.getSimpleName() + SEPARATOR + campaign.toString(),
                    BridaNoManagerBase.getInstance().getUserInfos().getAppName());
            thumbnail = null;
        }
        return thumbnail;
    }

    /**
     * Load a Bitmap from a file located in one of the following directory:
     * <ul>
     * <li>thumbnails</li>
     * <li>banners</li>
     * </ul>
     * If no thumbnail file exists, a frame of the stored movie is used instead
     *
     * @param context  Application context
     * @param campaign Current campaign
     * @param dirName  The name of the directory where the file is store
     * @return Bitmap banner or thumbnails
     */
    public static Bitmap getThumbnailFromStorage(Context context, Campaign campaign, String dirName) {
        Bitmap bitmap;
        try {
            ContextWrapper cw = new ContextWrapper(context);
            File directory = cw.getDir(dirName, Context.MODE_PRIVATE);
            File path = fileInDirectory(directory, campaign.getFileName());
            // A missing file raises FileNotFoundException; a present but undecodable file yields
            // null without entering the fallback.
            FileInputStream inputStream = new FileInputStream(path);
            bitmap = BitmapFactory.decodeStream(inputStream);
            try {
                inputStream.close();
            } catch (IOException e) {
                Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
            }
        } catch (FileNotFoundException e) {
            // Only thumbnails fall back to a frame of the stored movie; banners return null.
            if (dirName.equals(DirectoryName.thumbnails.toString())) {
                bitmap = createThumbnailFromVideo(context, campaign);
                Logger.log(false, "com.bridano.sdkandroid", "No thumbnails taking screenshot of the movie instead", Logger.LOG_STATE.LOG_DEV);
            } else {
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * Check the consistency of the video present in the HardDisk with the checksum of the campaign
     *
     * @param context Application context
     * @param campaign Current campaign
     * @return The state of the checksum
     */
    public static Campaign.Status saveMovieOnInternalStorage(Context context, Campaign campaign) {
        try {
            File file = fileInDirectory(context.getFilesDir(), campaign.getMovieName());
            // A missing checksum is reported but not treated as a failure, so the movie is still
            // accepted.
            if (campaign.getCheckSum() != null) {
                String check = fileToMD5(file.getAbsolutePath());
                // A null hash (unreadable file) counts as a mismatch, so the movie is not accepted.
                if (check == null || check.compareTo(campaign.getCheckSum()) != 0) {
                    new Analytics().sendAnalytics(BridaNoManagerBase.getInstance().getActivity(), Analytics.EventType.ERROR, Analytics.EventCategory.Error,
                            BridaNoManagerBase.getInstance().getSetting().getAnalyticsErrorLogCode(), "3502 : Checksum inconsistency", ManageFile.class.getSimpleName() + SEPARATOR + campaign.toString() + SEPARATOR + check,
                            BridaNoManagerBase.getInstance().getUserInfos().getAppName());
                    Logger.log(BridaNoManagerBase.getInstance().isVerboseTagActive(), "com.bridano.sdkandroid", "The campaign video could not be saved due to a bad checksum. Sending report to BridaNo...", Logger.LOG_STATE.LOG_ERROR);
                    return Campaign.Status.ECHECKSUM;
                }
            } else {
                new Analytics().sendAnalytics(BridaNoManagerBase.getInstance().getActivity(), Analytics.EventType.ERROR, Analytics.EventCategory.Error,
                        BridaNoManagerBase.getInstance().getSetting().getAnalyticsErrorLogCode(), "3501 : Missing checksum in campaign", ManageFile.class.getSimpleName() + SEPARATOR + campaign.toString(),
                        BridaNoManagerBase.getInstance().getUserInfos().getAppName());
                Logger.log(BridaNoManagerBase.getInstance().isVerboseTagActive(), "com.bridano.sdkandroid", "The campaign has no checksum. Sending report to BridaNo...", Logger.LOG_STATE.LOG_INFO);
            }
        } catch (Exception e) {
            Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
            // Any exception, including a name outside the files directory, is reported as a save
            // error.
            return Campaign.Status.ESAVE;
        }
        return Campaign.Status.SDOWNLOAD;
    }

    /**
     * Convert a file to a MD5 number
     *
     * @param filePath The absolute path of the local file
     * @return MD5 of the file
     */
    public static String fileToMD5(String filePath) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // read returns -1 only at end of stream; a read of 0 bytes is skipped rather than
            // ending the loop.
            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            }
            byte[] md5Bytes = digest.digest();
            return convertHashToString(md5Bytes);
        } catch (Exception e) {
            // Returns null on any failure, including an unavailable MD5 algorithm or a missing
            // file.
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
                }
            }
        }
    }

    /**
     * Convert the output of the MD5 in a string variable
     * @param md5Bytes MD5 Bytes
     * @return String
     */
    private static String convertHashToString(byte[] md5Bytes) {
        String returnVal = "";
        for (byte md5Byte : md5Bytes) {
            // Adding 0x100 forces three hex digits before the first is dropped, so each byte gives
            // exactly two lowercase digits: 0x0a becomes "10a", then "0a".
            returnVal += Integer.toString((md5Byte & 0xff) + 0x100, 16).substring(1);
        }
        return returnVal;
    }

    /**
     * Return all the the movies in the local file system formatted in a JSON object
     * @param context Application context
     * @return JSONArray
     */
    public static JSONArray getAllMoviesInInternalStorageToJSON(Context context) {
        JSONArray movies = new JSONArray();
        File dir = context.getFilesDir();
        // listFiles returns null if the directory cannot be listed, which would make the loop
        // throw.
        File[] files = dir.listFiles();
        for (File file : files) {
            JSONObject movie = new JSONObject();
            try {
                // Names are expected as advertCode-videoId-<height>p.mp4; "abc-v1-720p.mp4" gives
                // advertCode "abc". The dot is unescaped, so it matches any character.
                movie.put("advertCode", file.getName().replaceAll("-\\w*-[0-9]{1,}p.mp4", ""));
                // Strips the leading code and dash, then the resolution suffix; "abc-v1-720p.mp4"
                // gives videoId "v1".
                movie.put("videoId", file.getName().replaceAll("^\\w*-", "").replaceAll("-[0-9]{1,}p.mp4", ""));
            } catch (JSONException e) {
                Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
            }
            movies.put(movie);
        }
        return movies;
    }

    /**
     * Remove the movies, banners and thumbnails in the local file system, except the ones to keep
     *
     * @param context           Application context
     * @param filenamesToKeep The names of the movies to keep
     * @return true if everything goes fine otherwise returns false
     */
    public static boolean removeMovie(Context context, final List<String> filenamesToKeep) {
        // Short-circuits: if removing movies reports false, banners and thumbnails are not cleaned
        // at all.
        return removeMovieFile(context, filenamesToKeep) &&
                removeBannersFile(context, filenamesToKeep) &&
                removeThumbnailsFile(context, filenamesToKeep);
    }

    /**
     * Remove all the possible movies except the ones provided in parameter in the file system
     *
     * @param context           Application context
     * @param filenameToDelete The names of the movies to keep
     * @return the state of the operation
     */
    private static boolean removeMovieFile(Context context, final List<String> filenameToDelete) {
        // Starts true, so nothing to delete counts as success and the banners and thumbnails are
        // cleaned as well.
        boolean state = true;
        File dir = context.getFilesDir();
        FilenameFilter filenameFilter = new FilenameFilter() {
            // Accepts (selects for deletion) every name whose stem, after dropping a "-<n>p.mp4"
            // suffix, equals none of the names to keep.
            public boolean accept(File dir, String filename) {
                boolean ret = true;
                for (String file : filenameToDelete) {
                    if (file.compareTo(filename.replaceAll("-[0-9]{1,}p.mp4$", "")) == 0) {
                        ret = false;
                    }
                }
                return ret;
            }
        };
        File res[] = dir.listFiles(filenameFilter);
        if (res != null && res.length > 0) {
            for (File file : res) {
                if (!file.delete()) {
                    state = false;
                    Logger.log(false, "com.bridano.sdkandroid", "Can not remove the movie from the disk", Logger.LOG_STATE.LOG_DEV);
                } else {
                    // A success leaves an earlier failure in the returned state.
                    Logger.log(false, "com.bridano.sdkandroid", "Successly remove the movie from the disk", Logger.LOG_STATE.LOG_DEV);
                }
            }
        }
        return state;
    }

    /**
     * Remove all the possible thumbnails except the ones provided in parameter in the file system
     *
     * @param context           Application context
     * @param filenameToDelete The names of the movies to keep
     * @return the state of the operation
     */
    private static boolean removeThumbnailsFile(Context context, final List<String> filenameToDelete) {
        // Starts true, as in removeMovieFile, so nothing to delete counts as success here.
        boolean state = true;
        File dirThumbnails = context.getDir(DirectoryName.thumbnails.toString(), Context.MODE_PRIVATE);
        FilenameFilter filenameFilter = new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                boolean ret = true;
                for (String file : filenameToDelete) {
                    if (file.compareTo(filename.replaceAll("-[0-9]{1,}p.mp4$", "")) == 0) {
                        ret = false;
                    }
                }
                return ret;
            }
        };
        File res[] = dirThumbnails.listFiles(filenameFilter);
        if (res != null && res.length > 0) {
            for (File file : res) {
                if (!file.delete()) {
                    state = false;
                    Logger.log(false, "com.bridano.sdkandroid", "Can not remove the thumbnail associated to the movie from the disk", Logger.LOG_STATE.LOG_DEV);
                } else {
                    Logger.log(false, "com.bridano.sdkandroid", "Successly remove the thumbnails associated to the movie from the disk", Logger.LOG_STATE.LOG_DEV);
                }
            }
        }
        return state;
    }

    /**
     * Remove all the possible banners except the ones provided in parameter in the file system
     *
     * @param context Application context
     * @param filenameToDelete The names of the movies to keep
     * @return the state of the operation
     */
    private static boolean removeBannersFile(Context context, final List<String> filenameToDelete) {
        // Starts true, so nothing to delete counts as success.
        boolean state = true;
        File dirBanner = context.getDir(DirectoryName.banners.toString(), Context.MODE_PRIVATE);
        FilenameFilter filenameFilter = new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                boolean ret = true;
                for (String file : filenameToDelete) {
                    if (file.compareTo(filename.replaceAll("-[0-9]{1,}p.mp4$", "")) == 0) {
                        ret = false;
                    }
                }
                return ret;
            }
        };
        File res[] = dirBanner.listFiles(filenameFilter);
        if (res != null && res.length > 0) {
            for (File file : res) {
                if (!file.delete()) {
                    state = false;
                    Logger.log(false, "com.bridano.sdkandroid", "Can not remove the banner associated to the movie from the disk", Logger.LOG_STATE.LOG_DEV);
                } else {
                    Logger.log(false, "com.bridano.sdkandroid", "Successly remove the banner associated to the movie from the disk", Logger.LOG_STATE.LOG_DEV);
                }
            }
        }
        return state;
    }

    /**
     * Remove the truncated movie of the campaign from the memory
     *
     * @param context Application context
     * @param campaign Current campaign
     */
    public static void removeTruncatedMovie(Context context, Campaign campaign) {
        File file;
        try {
            // Removing a partial download lets the next attempt start from an empty file.
            file = fileInDirectory(context.getFilesDir(), campaign.getMovieName());
        } catch (FileNotFoundException e) {
            Logger.log(false, "com.bridano.sdkandroid", "Can not remove the truncated video", Logger.LOG_STATE.LOG_DEV);
            return;
        }
        if (file.exists()) {
            if (file.delete()) {
                Logger.log(false, "com.bridano.sdkandroid", "Successly remove the truncated video", Logger.LOG_STATE.LOG_DEV);
            } else {
                Logger.log(false, "com.bridano.sdkandroid", "Can not remove the truncated video", Logger.LOG_STATE.LOG_DEV);
            }
        }
    }

    /**
     * Remove a local movie with the file provide in parameter
     *
     * @param context Application context
     * @param filename filename unique key to a campaign
     */
    public static void removeMovie(Context context, String filename) {
        File file;
        try {
            // The name is checked against the files directory so it cannot delete elsewhere.
            file = fileInDirectory(context.getFilesDir(), filename);
        } catch (FileNotFoundException e) {
            Logger.log(false, "com.bridano.sdkandroid", "Can not remove the video", Logger.LOG_STATE.LOG_DEV);
            return;
        }
        if (file.exists()) {
            if (file.delete()) {
                Logger.log(false, "com.bridano.sdkandroid", "Successly remove the video", Logger.LOG_STATE.LOG_DEV);
            } else {
                Logger.log(false, "com.bridano.sdkandroid", "Can not remove the video", Logger.LOG_STATE.LOG_DEV);
            }
        }
    }

    /**
     * Extract the local video and the thumnbnail from the res/raw directory in the memory<br/>
     * <em>The thumbnail is optional</em>
     *
     * @param rawFileNameVideo The name of the local video in the res/raw directory
     * @param rawFileNameThumbnail The name of the local thumbnail in the res/raw directory
     * @param campaign Current campaign
     * @param bridaNoManager Manager whose class loader provides the raw resources
     */
    public static void copyVideoFromRawToMemory(String rawFileNameVideo, String rawFileNameThumbnail, Campaign campaign, BridaNoManagerBase bridaNoManager)
    {
        //Get the resource as stream
        try {
            int nRead;

            byte[] data = new byte[512];
            // The raw resource is read through the class loader as a jar entry, so it must be
            // packaged under res/raw.
            try (InputStream inputStream = bridaNoManager.getClass().getClassLoader().getResourceAsStream("res/raw/" + rawFileNameVideo);
                // Written under the campaign movie name, the same name checksums and thumbnail
                // extraction later use.
                OutputStream out = new BufferedOutputStream(BridaNoManagerBase.getInstance().getActivity().getApplicationContext().openFileOutput(campaign.getMovieName(), Context.MODE_PRIVATE))) {
                while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                    out.write(data, 0, nRead);
                }

                // Both streams are closed, also when a read or write throws.
                out.flush();
                out.close();
            }
        } catch (IOException e) {
            Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
        }

        // A null thumbnail name skips the copy; createThumbnailFromVideo can then supply a frame
        // on demand.
        if(rawFileNameThumbnail != null)
        {
            //Grab the thumbnails
            InputStream is = bridaNoManager.getClass().getClassLoader().getResourceAsStream("res/raw/" + rawFileNameThumbnail);
            Bitmap response = BitmapFactory.decodeStream(is);
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
            }
            //Copying thumbnail to memory
            saveDrawableToInternalSorage(bridaNoManager.getActivity(), response, DirectoryName.thumbnails.toString(), campaign);
        }
    }
}
