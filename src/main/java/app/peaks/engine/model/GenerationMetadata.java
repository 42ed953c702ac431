package app.peaks.engine.model;

import org.json.JSONObject;
import org.opencv.core.Mat;

import java.util.ArrayList;
import java.util.List;

/**
 * What one generation produced: one labelled BGR render per page, debug data and the position.
 */
public class GenerationMetadata {

    public List<Mat> labeledRenders = new ArrayList<>();
    public JSONObject debugInfo = new JSONObject();
    public AreaInfo position;
}
