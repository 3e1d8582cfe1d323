package media;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * Describes one gallery image: where its bitmap comes from (an external file, or a resource row
 * of the guide database) and the texts shown with it. It travels to the gallery screen in an
 * Intent, so it is Parcelable.
 */
public class ResourceSize implements Parcelable {

    private final File file;
    /**
     * 0 means "no database resource": isValid treats 0 as missing, so a resource with id 0 cannot
     * be described.
     */
    private final long resourceId;
    private String title;
    private String author;
    private String description;
    private String url;

    /** An image stored as a file of its own. */
    public ResourceSize(File file) {
        this.file = file;
        this.resourceId = 0;
    }

    /** An image stored in the guide database under this resource id. */
    public ResourceSize(long resourceId) {
        // A null file is what needsDatabase tests, so this constructor always routes loading
        // through the database.
        this.file = null;
        this.resourceId = resourceId;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; change both together.
     */
    private ResourceSize(Parcel in) {
        String path = in.readString();
        // A database image is parcelled with a null path, which must come back as a null file,
        // since new File(null) throws.
        file = path != null ? new File(path) : null;
        resourceId = in.readLong();
        title = in.readString();
        author = in.readString();
        description = in.readString();
        url = in.readString();
    }

    /** True when the bitmap must be read from the database rather than from a file. */
    public boolean needsDatabase() {
        // Also true for an instance with neither file nor id, so check isValid first.
        return file == null;
    }

    /** True when there is an image to show. */
    public boolean isValid() {
        return file != null || resourceId != 0;
    }

    /** The image file, or null for an image in the database. */
    public File getFile() {
        return file;
    }

    /** The database resource id, or 0 for an image file. */
    public long getResourceId() {
        return resourceId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The line under the title: the author of the image. */
    public String getSubtitle() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The File is sent as its path string and rebuilt on the other side.
        dest.writeString(file != null ? file.getPath() : null);
        dest.writeLong(resourceId);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(description);
        dest.writeString(url);
    }

    public static final Creator<ResourceSize> CREATOR = new Creator<ResourceSize>() {
        @Override
        public ResourceSize createFromParcel(Parcel in) {
            return new ResourceSize(in);
        }

        @Override
        public ResourceSize[] newArray(int size) {
            return new ResourceSize[size];
        }
    };
}
