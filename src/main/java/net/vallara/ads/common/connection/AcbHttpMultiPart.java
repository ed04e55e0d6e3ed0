package net.vallara.ads.common.connection;

import java.io.File;
import java.io.InputStream;

/**
 * One part of a multipart/form-data POST: either a file part (from a stream, or else from an
 * upload file) or a text part (name and value).
 */
public class AcbHttpMultiPart {
    /**
     * True for both file constructors and false for the text one; it never changes.
     */
    private final boolean filePart;
    private final String name;
    private String filename;
    private String contentType;
    private File uploadFile;
    private InputStream inputStream;
    private String value;

    /**
     * Only the file reference is kept; the file is not opened here.
     */
    public AcbHttpMultiPart(String name, String filename, String contentType, File uploadFile) {
        this.filePart = true;
        this.name = name;
        this.filename = filename;
        this.contentType = contentType;
        this.uploadFile = uploadFile;
    }

    /**
     * HttpRequest.part closes a stream once it has written it, so such a part serves one request.
     */
    public AcbHttpMultiPart(String name, String filename, String contentType, InputStream inputStream) {
        this.filePart = true;
        this.name = name;
        this.filename = filename;
        this.contentType = contentType;
        this.inputStream = inputStream;
    }

    /**
     * A text part leaves filename, content type, file and stream null.
     */
    public AcbHttpMultiPart(String name, String value) {
        this.filePart = false;
        this.name = name;
        this.value = value;
    }

    public boolean isFilePart() {
        return filePart;
    }

    /**
     * Null for a part made from a file; the connection then opens the upload file.
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    public File getUploadFile() {
        return uploadFile;
    }

    public String getName() {
        return name;
    }

    public String getFilename() {
        return filename;
    }

    public String getContentType() {
        return contentType;
    }

    public String getValue() {
        return value;
    }
}
