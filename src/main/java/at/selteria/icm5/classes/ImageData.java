package at.selteria.icm5.classes;

import android.media.ExifInterface;

/**
 * An image file waiting for upload: its path, file name, module and the id of the row it belongs
 * to. The comment is the one CameraHelper wrote into the file's EXIF data.
 */
public class ImageData {

    private String filePath;
    private String fileName;
    private String module;
    private String refId;

    public ImageData(String filePath, String fileName, String module, String refId) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.module = module;
        this.refId = refId;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getModule() {
        return module;
    }

    public String getRefId() {
        return refId;
    }

    /**
     * The EXIF user comment with its spelled-out umlauts turned back ("T_ue_r" is "Tür"); "" if
     * the file has none.
     */
    public String getComment() {
        try {
            String c = new ExifInterface(filePath).getAttribute(ExifInterface.TAG_USER_COMMENT);
            if (c == null) return "";
            return c.replace("_ae_", "ä").replace("_oe_", "ö").replace("_ue_", "ü").replace("_AE_", "Ä").replace("_OE_", "Ö").replace("_UE_", "Ü").replace("_ss_", "ß");
        } catch (Exception e) {
            return "";
        }
    }
}
