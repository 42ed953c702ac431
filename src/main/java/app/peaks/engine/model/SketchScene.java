package app.peaks.engine.model;

import org.opencv.core.Mat;

import java.util.ArrayList;
import java.util.List;

/**
 * The part of the panorama a photo shows: image is the crop at the generator's sketch offset and
 * visiblePeaks the visible peaks inside it.
 */
public class SketchScene extends PanoramaScene {

    public Mat panoramaImage;
    // The current page inside the crop, and the crop's peaks by page.
    public List<Peak> drawnPeaks = new ArrayList<>();
    public List<List<Peak>> userPeaks = new ArrayList<>();
    public AreaInfo areaInfo;
    // The rendered panorama and the sky mask found in the photo.
    public Mat panorama;
    public Mat skyline;
}
