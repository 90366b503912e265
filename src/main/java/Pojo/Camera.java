package Pojo;

/**
 * A photo under review with its comment. imageUrl is the photo's local path.
 */
public class Camera {
    private String comments;
    private String imageUrl;

    public Camera(String comments, String imageUrl) {
        this.comments = comments;
        this.imageUrl = imageUrl;
    }

    public String getComments() {
        return comments;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
