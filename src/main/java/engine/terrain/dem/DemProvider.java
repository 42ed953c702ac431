package engine.terrain.dem;

/**
 * Raw entries of the stored 1 degree tile whose south-west corner is (lon, lat).
 */
public interface DemProvider {

    enum Resolution {
        DEM1,
        DEM3
    }

    // The dem1 or dem3 entry, or null when absent.
    byte[] getDemPatch(int lon, int lat);

    // The peak entry, or a zero-length array when absent.
    byte[] getPeaksPatch(int lon, int lat);
}
