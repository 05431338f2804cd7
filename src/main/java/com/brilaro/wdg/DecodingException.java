/*
 * Unchecked exception for image decoding failures that can carry the name of the image being
 * decoded. setInfoInTrace walks a throwable's cause chain and hands that name and the image info
 * to each DecodingException on it.
 */
package com.brilaro.wdg;

public class DecodingException extends RuntimeException {

    private String mImageName;

    public DecodingException() {
    }

    public DecodingException(String message) {
        super(message);
    }

    public DecodingException(String message, Throwable cause) {
        super(message, cause);
    }

    public DecodingException(Throwable cause) {
        super(cause);
    }

    public void setImageName(String imageName) {
        mImageName = imageName;
    }

    public String getImageName() {
        return mImageName;
    }

    /**
     * Updates every DecodingException in the cause chain of the given throwable
     * with the given image name and image info.
     */
    public static void setInfoInTrace(Throwable e, ImageInfo info, String imageName) {

        // Stops at the end of the chain, or when a throwable reports itself as its own cause,
        // which would otherwise loop forever.
        while (e != null) {
            if (e instanceof DecodingException) {
                DecodingException d = (DecodingException) e;
                d.setImageName(imageName);
                d.setImageInfo(info);
            }
            Throwable cause = e.getCause();
            if (cause == e) {
                break;
            }
            e = cause;
        }
    }

    public void setImageInfo(ImageInfo info) {
    }
}
