package com.zaltafen.pmx_client.utils.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.callables.download.PageDownloadCallable;
import com.zaltafen.pmx_client.callables.download.PageThumbnailDownloadCallable;
import com.zaltafen.pmx_client.callables.download.WidgetDownloadCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.exceptions.LoadBitmapException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.ImageUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.server.communication.tools.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles files on disk.
 */
public class FileHelper {

    public static final String CHARSET_UTF8 = "charset=utf-8";
    public static final String ENCODING_UTF8 = "utf-8";
    public static final String THUMBNAILS = "thumbnails";
    public static final String SUFFIX_PDF = ".pdf";
    public static final String MIME_TYPE_TEXT_HTML = "text/html";
    public static final String MIME_TYPE_AUDIO = "audio/mp3";
    public static final String MIME_TYPE_VIDEO = "video/mp4";
    public static final String MIME_TYPE_MESSAGE = "message/*";
    public static final String SUFFIX_JPG = ".jpg";
    public static final String SUFFIX_NOMEDIA = ".nomedia";
    public static final String SUFFIX_ZIP = ".zip";
    public static final String SUFFIX_MP4 = ".mp4";
    public static final String SUFFIX_MP3 = ".mp3";
    public static final String SUFFIX_AVI = ".avi";
    public static final String SUFFIX_OGV = ".ogv";
    public static final String SUFFIX_WEBM = ".webm";
    public static final String SUFFIX_3GP = ".3gp";
    public static final String SUFFIX_WAV = ".wav";
    public static final String FILES_FOLDER = "files/";
    public static final String COVERS_FOLDER = "covers/";
    public static final String INDEX_HTML = "index.html";
    public static final String PREFIX_LOCAL_FILE = "file://";
    /** Defines if a file does not exist.
     * exists(...) will return this if parameter is null or zero-length. */
    public final static int IS_NOTHING = 0;
    /**
     * Defines if a file is a regular file.
     */
    public final static int IS_FILE = 1;
    /**
     * Defines if a file is a directory (or in other words: a folder).
     * Directories (or folders) represent a file system structure.
     */
    public final static int IS_DIRECTORY = -1;
    public static final String EDITION_FOLDER = "editions/";
    public static final String PAGES_FOLDER = "pages/";
    public static final String WIDGETS_FOLDER = "widgets/";
    public static final String BOOKMARKS_FOLDER = "bookmarks/";
    public static final String THUMBNAILS_FOLDER = "thumbnails/";

    public static final String LOG_TAG = FileHelper.class.getSimpleName();

    /**
     * Creates a directory given by its path.
     *
     * @param path in String-representation
     *
     * @return true, if the directory could be created (or already exists) in the filesystem, false if not
     */
    public static boolean createDirectory(String path) {
        return createDirectory(new File(path));
    }

    /**
     * Creates a directory (if required) and a `.nomedia`-file in the files folder, if it is missing.
     * The `.nomedia`-file will prevent android from including the synchronized folder in the gallery and other media-processors.
     *
     * @param path to the directory in the filesystem
     *
     * @return true, if the directory could be created (or already exists) in the filesystem, false if not
     */
    public static boolean createDirectory(File path) {
        path.mkdirs();
        // The .nomedia file always goes into the shared files folder, whichever directory was
        // requested. That means every call checks the same path once.
        final String nomediaFilePath = getFilesFolderPath();
        if (isExisting(nomediaFilePath + SUFFIX_NOMEDIA)) {
            // .nomedia already-exists
        } else {
            tryCreateNoMediaFile(nomediaFilePath);
        }
        // The result reflects only the requested directory; a failure to create .nomedia is just
        // logged.
        return (path.exists() && path.isDirectory());
    }

    private static void tryCreateNoMediaFile(String nomediaDirectory) {
        try {
            createNoMediaFile(nomediaDirectory);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Couldn't create directory " + nomediaDirectory, e);
        }
    }

    private static void createNoMediaFile(String nomediaDirectory) throws IOException {
        final File nomedia = new File(nomediaDirectory, SUFFIX_NOMEDIA);
        final boolean nomediaCreated = nomedia.createNewFile();
        if(nomediaCreated) {
            Log.d(LOG_TAG, SUFFIX_NOMEDIA + "-file created");
        } else {
            Log.d(LOG_TAG, SUFFIX_NOMEDIA + "-file not created");
        }
    }

    /**
     * Checks, if the device supplies a writable sd-card.
     *
     * @return true on success, else false
     */
    public static boolean hasSdcardAccess() {
        final String state = Environment.getExternalStorageState();
        // The second comparison can never change the result, because a state equal to
        // MEDIA_MOUNTED is never MEDIA_MOUNTED_READ_ONLY. Only MEDIA_MOUNTED yields true.
        return state.equals(Environment.MEDIA_MOUNTED)
                && state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) == false;
    }

    /**
     * Checks if a file exists.
     *
     * @param path   to the file or directory
     *
     * @return False, if the file doesn't exists.
     * True, if a file with the given name exists and is not a folder
     */
    public static boolean isFile(String path) {
        return exists(path) == IS_FILE;
    }

    /**
     * Checks if a file or directory exists and returns what exactly it is.
     *
     * @param path   to the file or directory
     *
     * @return IS_NOTHING (0) if the file doesn't exists.
     * IS_FILE (1) if a file with the given name exists and is not a folder.
     * IS_DIRECTORY (-1) if a directory (or folder) with the given name exists.
     */
    private static int exists(String path) {
        // Null or empty paths map to IS_NOTHING instead of resolving against the working
        // directory. Any existing entry that is not a regular file is reported as a directory.
        if(path != null && path.length() > 0 ) {
            final File file = new File(path);
            if(file.exists() ) {
                if(file.isFile()) {
                    return IS_FILE;
                } else {
                    return IS_DIRECTORY;
                }
            }
        }
        return IS_NOTHING;
    }

    /**
     * Checks for input if it is a directory (or folder)
     *
     * @param path   to the file or directory
     *
     * @return false, if nothing exists or a file, else true.
     */
    public static boolean isDirectory(String path) {
        return exists(path) == IS_DIRECTORY;
    }

    /**
     * Checks if a file or directory exists.
     *
     * @param path   to the file or directory
     *
     * @return False, if the file doesn't exists.
     * True, if a file or directory with the given name exists.
     */
    public static boolean isExisting(String path) {
        return exists(path) != IS_NOTHING;
    }

    /**
     * Deletes a regular file or a whole directory with all its contents.
     *
     * @param path    to the file or directory
     *
     * @return True, if the file or directory with subdirectories could be deleted; otherwise false.
     */
    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    /**
     * Deletes a regular file or a whole directory with all its contents.
     *
     * @param file   File to delete
     *
     * @return True, if the file or directory with subdirectories could be deleted; otherwise false.
     */
    public static boolean deleteFile(File file) {
        return deleteFile(file, true);
    }

    /**
     * @param file File to delete
     * @param rename True to rename file
     * @return True, if the file or directory with subdirectories could be deleted; otherwise false.
     */
    private static boolean deleteFile(File file, boolean rename) {
        // A null file counts as not deleted instead of throwing.
        if (file == null) {
            return false;
        }

        File target = file;
        if (rename) {
            // The current time in milliseconds is appended to the absolute path, so
            // "/x/editions/7" becomes "/x/editions/71700000000000", a sibling in the same folder.
            final String randomChild = file.getAbsolutePath() + System.currentTimeMillis();
            target = new File(randomChild);
            // Moving the entry to a unique name first means a later download into the original
            // path cannot collide with the half-deleted tree. The return value of renameTo is
            // ignored; if the rename fails, target names a path that does not exist and delete()
            // returns false.
            file.renameTo(target);
        }

        if (target.isDirectory()) {
            final String[] children = target.list();
            // list() returns null when the directory cannot be read; the null check turns that
            // case into an attempt to delete the directory itself.
            for (int i = 0; children != null && i < children.length; i++) {
                // Children are deleted with rename set to false, because only the top entry needs
                // to leave its original name. The first child that cannot be deleted stops the
                // walk and makes the whole call return false, leaving the rest in place.
                if (!deleteFile(new File(target, children[i]), false)) {
                    return false;
                }
            }
        }
        return target.delete();
    }

    public static String getFilesFolderPath() {
        // The empty relative path is left without a trailing slash by prepareRelativePath, so this
        // gives ".../files/".
        return getFullPath("");
    }

    public static String getPathToEdition(final long editionId) {
        return getEditionsFolderPath() + editionId;
    }

    public static String getEditionsFolderPath() {
        return getFullPath(EDITION_FOLDER);
    }

    /**
     * @return path to the folder, where all pages of a edition are going to be saved (or saved)
     */
    public static String getPagesFolderPath(long editionId) {
        return getFullPath(EDITION_FOLDER + editionId + File.separator + PAGES_FOLDER);
    }

    /**
     * @return path to the pdf file of the given page
     */
    public static String getPathToPagePdfFile(Page page) {
        // Page files are named by page id, e.g. edition 3, page 12 gives
        // ".../files/editions/3/pages/12.pdf". getIdsOfFilesOnDiskOfEdition relies on this naming
        // to parse ids back.
        return getPagesFolderPath(page.getEditionId()) + page.mId + SUFFIX_PDF;
    }

    public static String getPathToPageJPG(Page page) {
        return getPagesFolderPath(page.getEditionId()) + page.mId + SUFFIX_JPG;
    }

    public static String getPageThumbnailsFolderPath(long editionId) {
        return getPagesFolderPath(editionId) + THUMBNAILS_FOLDER;
    }

    public static String getPathToPageThumbnail(Page page) {
        // Thumbnails live in a "thumbnails" subfolder inside the pages folder. This is why
        // addFileId skips an entry named exactly "thumbnails" when listing pages.
        return getPageThumbnailsFolderPath(page.getEditionId()) + page.mId + SUFFIX_JPG;
    }

    public static String getPathToWidget(Widget widget) throws PageNotFoundException {
        return getPathToWidgetFolder(widget.getEditionId(), widget.mId)
                + widget.getFileSuffix();
    }

    private static String getPathToWidgetFolder(long editionId, long widgetId) {
        // The widget id is followed directly by the widget suffix, without a separator, e.g.
        // ".../widgets/5" plus the suffix.
        return getWidgetsFolderPath(editionId) + widgetId;
    }

    public static String getWidgetsFolderPath(long editionId) {
        return getFullPath(EDITION_FOLDER + editionId + File.separator + WIDGETS_FOLDER);
    }

    public static String getPathToBookmarkImage(Bookmark bookmark)
            throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException {
        return getBookmarksFolderPath(bookmark) + bookmark.getPageId() + SUFFIX_JPG;
    }

    public static String getBookmarksFolderPath(Bookmark bookmark) throws EditionNotFoundException {
        // There is no trailing slash added here until prepareRelativePath, so the bookmark image
        // becomes ".../bookmarks/<editionId>/<pageId>.jpg".
        return getFullPath(BOOKMARKS_FOLDER + bookmark.getEditionId());
    }

    public static String getCoversFolderPath() {
        // Covers are kept in internal app storage, not under the external application folder used
        // by getFullPath. copyCoversToNewCoversFolder moves them from the external path to this
        // one.
        return PMXApplication.getInstance().getFilesDir().getAbsolutePath() + File.separator + COVERS_FOLDER;
    }

    /**
     * Gives the path in the covers folder for the cover with the given url.
     *
     * @param fileUrl Url of the file: the basic path
     *
     * @return String of the full path to the downloaded file on the filesystem
     *
     * @throws com.zaltafen.pmx_client.exceptions.FileNameExtractionException
     *          if the file name can't be extracted from the url.
     */
    public static String getPathToCover(String fileUrl) throws FileNameExtractionException {
        String fileName = Utils.extractFileName(fileUrl);
        return getCoversFolderPath() + fileName;
    }

    public static String getPathToBlurredCoverBackground(String fileUrl) throws FileNameExtractionException {
        return getPathToCover(fileUrl) + "_blurred";
    }

    /**
     * Adds the prefix "file://" to a local file path.
     *
     * @param localFilePath path to the downloaded file on the filesystem, which should be provided with the "file://"-prefix.
     *
     * @return String of the full path to the downloaded file on the filesystem, provided with the "file://"-prefix
     */
    public static String getLocalFilePath(String localFilePath) {
        return PREFIX_LOCAL_FILE + localFilePath;
    }

    private static String getFullPath(String path) {
        // Every relative path ends up below "<external storage>/Android/data/<package>/files/".
        // For example, "editions/" gives ".../files/editions/".
        return getApplicationFolder() + FILES_FOLDER + prepareRelativePath(path);
    }

    public static String getApplicationFolder() {
        return Environment.getExternalStorageDirectory() +
                "/Android/data/" +
                PMXApplication.getInstance().getPackageName() + "/";
    }

    private static String prepareRelativePath(String relativePath) {
        // A slash is appended only to non-empty paths that lack one, so "bookmarks/4" becomes
        // "bookmarks/4/" and "" stays "".
        if (!relativePath.endsWith("/") && !relativePath.isEmpty()) {
            relativePath = relativePath + "/";
        }
        return relativePath;
    }

    /**
     * Renames a file using the same folder.
     *
     * @param oldFilePath  the old filePath
     * @param newFileName  the new filename
     *
     * @return the renamed file
     */
    public static File renameFile(String oldFilePath, String newFileName) {
        // This requires oldFilePath to contain a separator; otherwise lastIndexOf returns -1 and
        // substring throws. The renameTo result is not checked, so the returned File may not
        // exist.
        final String basePath = oldFilePath.substring(0, oldFilePath.lastIndexOf(File.separator));
        final File newFile = new File(basePath, newFileName);
        final File oldFile = new File(oldFilePath);
        oldFile.renameTo(newFile);

        return newFile;
    }

    /**
     * Delivers the amount of files on the disk (except files like those ending on "_dip" or ".zip") to the listener.
     */
    public static void getAmountOfFilesOnDiskOfEditionAsync(final Edition edition, AutomaticInvokerTaskListener<Integer> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Integer>(listener) {

            @Override
            protected Integer doInBackground() throws Exception {
                return getAmountOfFilesOnDiskOfEdition(edition);
            }
        });
    }

    /**
     * @return the amount of files on the disk (except files like those ending on "_dip" or ".zip")
     */
    public static int getAmountOfFilesOnDiskOfEdition(Edition edition) {
        // The total counts files from three folders; pages and thumbnails are counted separately
        // even when they share an id.
        final List<Long> thumbnails = getIdsOfFilesOnDiskOfEdition(
                edition,
                PageThumbnailDownloadCallable.class);
        final List<Long> pages = getIdsOfFilesOnDiskOfEdition(
                edition,
                PageDownloadCallable.class);
        final List<Long> widgets = getIdsOfFilesOnDiskOfEdition(
                edition,
                WidgetDownloadCallable.class);

        return thumbnails.size() + pages.size() + widgets.size();
    }

    public static List<Long> getIdsOfFilesOnDiskOfEdition(
            Edition edition,
            Class<? extends DownloadCallable> callableClass) {
        final String downloadFolderPath = getDownloadFolderPath(edition.mId, callableClass);
        final String fileSuffix = getFileSuffix(edition, callableClass);
        List<String> existingFileNames = getAllFilesWithSuffix(downloadFolderPath, fileSuffix);

        final List<Long> existingIds = new ArrayList<>();
        for (String existingFileName : existingFileNames) {
            addFileIdIfNeeded(existingIds, existingFileName);
        }

        return existingIds;
    }

    private static String getDownloadFolderPath(
            long editionId,
            Class<? extends DownloadCallable> callableClass) {
        final String downloadFolderPath;

        // Any callable class other than the two page classes is treated as a widget download.
        if(callableClass.equals(PageThumbnailDownloadCallable.class)) {
            downloadFolderPath = getPageThumbnailsFolderPath(editionId);
        } else if(callableClass.equals(PageDownloadCallable.class)) {
            downloadFolderPath = getPagesFolderPath(editionId);
        } else {
            downloadFolderPath = getWidgetsFolderPath(editionId);
        }

        return downloadFolderPath;
    }

    public static List<String> getAllFilesWithSuffix(String path, final String suffix) {
        final String[] filesInFolder = new File(path).list();
        final List<String> allFiles = new ArrayList<>();
        if (filesInFolder != null) {
            for (String fileNameToCheck : filesInFolder) {
                if (fileNameToCheck.endsWith(suffix)) {
                    allFiles.add(fileNameToCheck);
                }
            }
        }
        return allFiles;
    }

    /**
     * Gives the suffix of the files downloaded by the given callable class.
     *
     * @param edition for which the suffix to get
     * @param callableClass of the files
     *
     * @return the file suffix
     */
    private static String getFileSuffix(Edition edition, Class<? extends DownloadCallable> callableClass) {
        final String fileSuffix;

        if (callableClass.equals(PageThumbnailDownloadCallable.class)) {
            fileSuffix = SUFFIX_JPG;
        } else if (callableClass.equals(PageDownloadCallable.class)) {
            // Pages are stored as PDF or JPG depending on the edition. Only files with the current
            // format's suffix are counted.
            fileSuffix = edition.shouldUsePdf() ? SUFFIX_PDF : SUFFIX_JPG;
        } else {
            // An empty suffix matches every entry in the widgets folder. The "_dip" and ".zip"
            // entries are filtered later in addFileIdIfNeeded.
            fileSuffix = "";
        }
        return fileSuffix;
    }

    private static void addFileIdIfNeeded(List<Long> fileIds, String filePath) {
        // Entries ending in "_dip" or ".zip" are not counted as downloaded files and are never
        // parsed as ids.
        if (!filePath.endsWith("_dip") && !filePath.endsWith(SUFFIX_ZIP)) {
            tryAddFileId(fileIds, filePath);
        }
    }

    private static void tryAddFileId(List<Long> fileIds, String filePath) {
        try {
            addFileId(fileIds, filePath);
        } catch (NumberFormatException numberFormatException) {
            // A name that does not parse as a number is logged and skipped, so one stray file does
            // not abort the count.
            Log.e(LOG_TAG, ":: tryAddFileId ::" + numberFormatException, numberFormatException);
        }
    }

    private static void addFileId(List<Long> fileIds, String filePath) {
        if (!filePath.equals(THUMBNAILS)) {
            fileIds.add(Long.valueOf(prepareFileNameForIdExtraction(filePath)));
        }
    }

    private static String prepareFileNameForIdExtraction(String filePath) {
        String fileName;
        // Only the last extension is cut, so "12.jpg" gives "12", while "12.tar.gz" gives
        // "12.tar", which fails to parse and is skipped.
        if (filePath.contains(".")) {
            fileName = filePath.substring(0, filePath.lastIndexOf("."));
        } else {
            fileName = filePath;
        }
        return fileName;
    }

    public static int getAmountOfEditionsOnDisk() {
        return getDownloadedEditionIds().size();
    }

    /**
     * Gets a bitmap
     *
     * @param filePath    to the bitmap to get
     * @param sampleSize  in which the bitmap is
     * sampled to reduce memory load
     *
     * @return the bitmap
     *
     * @throws FileNotFoundException
     */
    public static Bitmap getBitmap(String filePath, int sampleSize) throws FileNotFoundException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize reduces each dimension by that factor; for example, 4 turns a 2000×1000
        // image into 500×250, or about one sixteenth of the pixels.
        options.inSampleSize = sampleSize;
        options.inDither = true;
        //sets the desired bitmapConfig, in this case, ARGB_8888 which puts alpha channel
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        final FileInputStream inputStream = new FileInputStream(filePath);
        try {
            // decodeStream returns null rather than throwing when the data cannot be decoded, so
            // callers may receive null.
            return BitmapFactory.decodeStream(
                    inputStream,
                    null,
                    options);
        } finally {
            IOUtils.closeInputStream(inputStream);
        }
    }

    /**
     * Saves a bitmap to disk if no image exists
     *
     * @param bitmap to be saved
     * @param path of the bitmap to be saved
     */
    public static void saveBitmapOnDiskIfNotExistAsync(Bitmap bitmap, String path) {
        saveBitmapOnDiskIfNotExistAsync(bitmap, path, null);
    }

    public static void saveBitmapOnDiskIfNotExistAsync(final Bitmap bitmap, final String filePath, AutomaticInvokerTaskListener<Void> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                // Existence is checked on the background thread, just before writing. An existing
                // file, including a directory, is never overwritten.
                if (!FileHelper.isExisting(filePath)) {
                    saveBitmapOnDisk(bitmap, filePath);
                }
                return null;
            }
        });
    }

    /**
     * Saves a bitmap to disk
     *
     * @param bitmap to be saved
     * @param path of the bitmap to be saved
     */
    public static void saveBitmapOnDisk(Bitmap bitmap, String path) {
        // The path must contain a separator; the parent directory is created first because
        // FileOutputStream does not create missing folders.
        final String dirName = path.substring(0, path.lastIndexOf(File.separator));
        FileHelper.createDirectory(dirName);
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(new File(path));
            // The output is PNG despite the ".jpg" names used for bookmark images; the quality
            // value 80 has no effect for PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
        } catch (Exception e) {
            // Failures are logged and swallowed, so callers cannot tell whether the file was
            // written.
            Log.e(LOG_TAG, ":: saveBitmapOnDisk ::" + e, e);
        } finally {
            IOUtils.closeOutputStream(stream);
        }
    }

    public static void saveBitmapEncryptedOnDisk(Bitmap bitmap, String path) {
        final String dirName = path.substring(0, path.lastIndexOf(File.separator));
        FileHelper.createDirectory(dirName);
        OutputStream stream = null;
        try {
            // The JPEG data is written to path first, then encrypted and written back over it.
            stream = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            IOUtils.closeOutputStream(stream);
            byte[] encryptedData = EncryptionHelper.encryptFile(path);
            stream = new FileOutputStream(path);
            stream.write(encryptedData);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: saveBitmapEncryptedOnDisk ::" + e, e);
        } finally {
            IOUtils.closeOutputStream(stream);
        }
    }

    public static void tryCreatePageBookmarkThumbnailAsync(Bookmark bookmark) {
        try {
            createPageBookmarkThumbnailAsync(bookmark);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryCreatePageBookmarkThumbnailAsync ::", e);
        }
    }

    public static void createPageBookmarkThumbnailAsync(Bookmark bookmark) throws Exception {
        createPageBookmarkThumbnailAsync(bookmark, null);
    }

    public static void createPageBookmarkThumbnailAsync(Bookmark bookmark,
            AutomaticInvokerTaskListener<Void> listener) throws Exception {
        final String pageThumbnailPath = bookmark.getPageThumbnailPath();

        // decodeFile returns null for a missing or undecodable file, which makes getWidth throw;
        // tryCreatePageBookmarkThumbnailAsync catches that.
        final Bitmap bitmap = BitmapFactory.decodeFile(pageThumbnailPath);
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // The crop is a square from the top-left corner with the shorter side, e.g. 600×800 gives
        // a 600×600 crop.
        final int length = width < height ? width : height;

        final Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, length, length);
        saveBitmapOnDiskIfNotExistAsync(croppedBitmap, bookmark.getBookmarkImagePath(), listener);
    }

    /**
     * Copies the file from to the file to
     *
     * @param from  Path to the source file
     * @param to Path to the destination file
     *
     * @throws IOException
     */
    public static void copy(File from, File to) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(from);
            outputStream = new FileOutputStream(to);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream; a 0 return would also end the loop.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        } finally {
            IOUtils.closeInputStream(inputStream);
            IOUtils.closeOutputStream(outputStream);
        }
    }

    public static void createAndSaveClippingOfImageWidgetAsync(
            final Widget widget,
            AutomaticInvokerTaskListener<Void> listener)
            throws IOException, PageNotFoundException {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                createAndSaveClippingOfImageWidget(widget);
                return null;
            }
        });
    }

    private static void createAndSaveClippingOfImageWidget(Widget widget) throws Exception {
        // The widgets folder is created before decoding so that saveBitmapOnDisk can write to
        // widget.getFilePath().
        createDirectory(getWidgetsFolderPath(widget.getEditionId()));
        final Bitmap bitmap = createClippingOfImageWidget(widget);
        saveBitmapOnDisk(bitmap, widget.getFilePath());
    }

    private static Bitmap createClippingOfImageWidget(Widget widget) throws Exception {
        final Page page = DatabaseHelper.getPage(widget.getPageId());
        final String pageFilePath = page.getPageFilePath();
        // Page files are stored encrypted, so they are decrypted fully into memory before region
        // decoding.
        final byte[] pageFileBytes = EncryptionHelper.decryptFile(pageFilePath);
        final ByteArrayInputStream pageFileInputStream = new ByteArrayInputStream(pageFileBytes);
        final BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(pageFileInputStream, false);
        // The rectangle is built from the widget's x, y, width and height in page pixels, e.g.
        // x=10, y=20, w=100, h=50 gives (10,20)-(110,70).
        Rect rect = new Rect(
                widget.mX,
                widget.mY,
                widget.mX + widget.mWidth,
                widget.mY + widget.mHeight);
        return bitmapRegionDecoder.decodeRegion(rect, new BitmapFactory.Options());
    }

    /**
     * @return a list of ids of all editions for which minimum 1 page or 1 widget is/are downloaded
     */
    public static List<Long> getDownloadedEditionIds() {
        List<Long> downloadedEditionIds = new ArrayList<>();
        String[] downloadedEditionFolderPaths = new File(getEditionsFolderPath()).list();
        if (downloadedEditionFolderPaths != null) {
            for (String filePath : downloadedEditionFolderPaths) {
                tryAddEditionIdIfNeeded(downloadedEditionIds, filePath);
            }
        }

        return downloadedEditionIds;
    }

    private static void tryAddEditionIdIfNeeded(List<Long> downloadedEditionIds, String filePath) {
        try {
            addEditionIdIfNeeded(downloadedEditionIds, filePath);
        } catch (NumberFormatException numberFormatException) {
            Log.e(LOG_TAG, ":: tryAddEditionIdIfNeeded ::" + numberFormatException, numberFormatException);
        }
    }

    private static void addEditionIdIfNeeded(List<Long> downloadedEditionIds, String filePath) {
        // Edition folders are named by numeric id; other names throw NumberFormatException, which
        // the caller logs and skips.
        final long id = Long.valueOf(filePath);
        if (hasPagesOrWidgetsDownloaded(id)) {
            downloadedEditionIds.add(id);
        }
    }

    public static boolean hasPagesOrWidgetsDownloaded(long editionId) {
        final String[] pages = new File(getPagesFolderPath(editionId)).list();
        final String[] widgets = new File(getWidgetsFolderPath(editionId)).list();
        // An edition counts as downloaded if either its pages folder or its widgets folder has any
        // entry, including the thumbnails subfolder.
        return pages != null && pages.length > 0
                || widgets != null && widgets.length > 0;
    }

    /**
     * Gets a ninepatch bitmap.
     *
     * @param context to be used if not in activity
     * @param resourceId of the png with ninepatch
     * @param width width of the target bitmap
     * @param height height of the target bitmap
     *
     * @return the bitmap build from the ninepatch
     * @throws com.zaltafen.pmx_client.exceptions.LoadBitmapException if width or height is <= 0
     */
    public static Bitmap getNinepatchBitmap(Context context, int resourceId, int width, int height) throws LoadBitmapException {
        //NinePatchBitmap
        Bitmap sourceBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);

        // The drawable is built before the size check; invalid sizes throw only after the resource
        // has been decoded.
        NinePatchDrawable drawable = new NinePatchDrawable(context.getResources(), sourceBitmap,
                sourceBitmap.getNinePatchChunk(), new Rect(), null);

        drawable.setBounds(0,0, width,height);
        Bitmap output;
        // Bitmap.createBitmap rejects a width or height of zero or less, so this is checked first
        // and reported as LoadBitmapException.
        if (width > 0 && height > 0) {
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            throw new LoadBitmapException("width and height must be > 0");
        }
        Canvas canvas = new Canvas(output);
        drawable.draw(canvas);

        return output;
    }

    public static void takeScreenshot(View sourceView, String targetFile) {
        if(sourceView != null)
        {
            Bitmap snapshotBitmap = ImageUtils.getScreenshotBitmap(sourceView);
            FileHelper.saveBitmapOnDisk(snapshotBitmap,targetFile);
        }
    }

    public static void mergeDialogActivityScreenshots(View backgroundView, View dialogView, String targetFile){
        if(backgroundView != null && dialogView!= null)
        {
            final Bitmap backgroundBitmap =ImageUtils.getScreenshotBitmap(backgroundView);
            final Bitmap dialogBitmap = ImageUtils.getScreenshotBitmap(dialogView);
            final int backgroundBitmapWidth = backgroundBitmap.getWidth();
            final int backgroundBitmapHeight = backgroundBitmap.getHeight();
            final Bitmap snapshotBitmap = Bitmap.createBitmap(backgroundBitmapWidth,backgroundBitmapHeight, Bitmap.Config.ARGB_8888);

            Matrix dialogViewMatrix = new Matrix();
            float[] values = new float[9];
            dialogView.getMatrix().getValues(values);

            // The offsets use integer division, centering the dialog on the background; e.g. 1080
            // and 600 widths give 540 − 300 = 240.
            values[Matrix.MTRANS_X] += backgroundBitmapWidth /2 - dialogBitmap.getWidth()/2;
            values[Matrix.MTRANS_Y] += backgroundBitmapHeight /2 - dialogBitmap.getHeight()/2;
            dialogViewMatrix.setValues(values);

            Canvas canvas = new Canvas(snapshotBitmap);
            Paint paint = new Paint(Color.GRAY);
            // Multiplying by gray darkens the background to about half brightness, with nothing
            // added, so the dialog stands out.
            LightingColorFilter filter = new LightingColorFilter(Color.GRAY, 1);
            paint.setColorFilter(filter);
            canvas.drawBitmap(backgroundBitmap, 0, 0, paint);
            canvas.drawBitmap(dialogBitmap, dialogViewMatrix, null);

            FileHelper.saveBitmapOnDisk(snapshotBitmap,targetFile);
        }
    }

    public static void getEditionsFolderSizeAsync(AutomaticInvokerTaskListener<Long> automaticInvokerTaskListener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Long>(automaticInvokerTaskListener) {
            @Override
            protected Long doInBackground() throws Exception {
                return getEditionsFolderSize();
            }
        });
    }

    public static long getEditionsFolderSize() {
        return getFolderSize(new File(getEditionsFolderPath()));
    }

    /**
     * Gets the size of the downloaded edition on disk.
     */
    public static void getEditionFileSizeAsync(final long editionId, AutomaticInvokerTaskListener<Long> automaticInvokerTaskListener) {
        Utils.executeBackgroundTask(getEditionFileSizeTask(editionId, automaticInvokerTaskListener));
    }

    public static AutomaticInvokerTask<Long> getEditionFileSizeTask(
            final long editionId,
            AutomaticInvokerTaskListener<Long> automaticInvokerTaskListener) {
        return new AutomaticInvokerTask<Long>(automaticInvokerTaskListener) {
            @Override
            protected Long doInBackground() throws Exception {
                return getEditionFileSize(editionId);
            }
        };
    }

    public static long getEditionFileSize(long editionId){
        File editionFilesFolder = new File(getPathToEdition(editionId));
        return getFolderSize(editionFilesFolder);
    }

    public static long getFolderSize(File file) {
        long size;
        if (file.isDirectory()) {
            size = 0;
            // listFiles returns null for an unreadable directory, which would throw here.
            for (File child : file.listFiles()) {
                size += getFolderSize(child);
            }
        } else {
            size = file.length();
        }
        return size;
    }

    public static void tryCopyCoversToNewCoversFolder(){
        try {
            copyCoversToNewCoversFolder();
        } catch (Exception e) {
            Log.e(LOG_TAG, " :: tryCopyCoversToNewCoversFolder :: ", e);
        }
    }

    private static void copyCoversToNewCoversFolder() throws IOException {
        final File oldCoversFolder = new File(getFullPath(COVERS_FOLDER));
        final File newCoversFolder = new File(getCoversFolderPath());
        // The old folder is listed before the new one is created; if the old one is missing,
        // nothing is copied or deleted.
        final File[] covers = oldCoversFolder.listFiles();
        newCoversFolder.mkdirs();
        if (covers != null) {
            for (File oldCover : covers) {
                final File newCover = new File(newCoversFolder, oldCover.getName());
                newCover.createNewFile();
                copy(oldCover, newCover);
            }
            // The old folder is deleted only after every cover has been copied; any IOException
            // leaves it in place.
            FileHelper.deleteFile(oldCoversFolder);
        }
    }

    /**
     * @param path of the file to get bytes of
     *
     * @return the bytes
     */
    public static byte[] getBytesOfFile(String path) throws Exception {
        final RandomAccessFile f = new RandomAccessFile(path, "r");
        try {
            // The cast limits files to Integer.MAX_VALUE bytes; larger lengths wrap around.
            final byte[] b = new byte[(int)f.length()];
            f.readFully(b);
            return b;
        } finally {
            f.close();
        }
    }
}
