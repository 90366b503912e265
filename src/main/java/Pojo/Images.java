package Pojo;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One photo of a card or of an update. type is "new" for a photo taken or picked on this device
 * (imageUrl is then its local file) and "old" for one already stored on S3 (imageName is its
 * object key). The date is when the record was made, as display text.
 */
public class Images {
    private String imageName;
    private String imageUrl;
    private String imagePresignedUrl;
    private String type;
    private boolean selected;
    private String comments;
    private String fullImageUrl;
    private String userType;
    private double lattitude;
    private double longitude;
    private String date;

    public Images(String imageName, String imageUrl, String imagePresignedUrl, String type, boolean selected,
                  String comments, String fullImageUrl, String userType, double lattitude, double longitude) {
        this.imageName = imageName;
        this.imageUrl = imageUrl;
        this.imagePresignedUrl = imagePresignedUrl;
        this.type = type;
        this.selected = selected;
        this.comments = comments;
        this.fullImageUrl = fullImageUrl;
        this.userType = userType;
        this.lattitude = lattitude;
        this.longitude = longitude;
        this.date = new SimpleDateFormat("MM/dd/yyyy hh:mm a").format(new Date());
    }

    public String getImageName() {
        return imageName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImagePresignedUrl() {
        return imagePresignedUrl;
    }

    public String getType() {
        return type;
    }

    public String getComments() {
        return comments;
    }

    public String getFullImageUrl() {
        return fullImageUrl;
    }

    public String getDate() {
        return date;
    }

    public Double getLattitude() {
        return lattitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
