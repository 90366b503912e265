package Pojo;

/**
 * One cell of the photo grid. image is a local path or an https URL.
 */
public class GridItemCamera {
    private String image;

    public GridItemCamera() {
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
