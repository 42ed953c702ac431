/*
 * Serves elevation and peak byte patches for a tile. It opens the stored archive named after the
 * tile's GeoTile string and scans its tar entries in order for a fixed entry name. The elevation
 * lookup takes that name from the configured resolution, and the peak lookup always uses "peak".
 * When nothing is read, elevation returns null and peaks return the shared emptyFile array.
 */
package com.welbetia.ar.render;

import com.welbetia.ar.control.WelbeTia;

import app.overlay2.StorageFiles;
import engine.terrain.core.geo.GeoTile;
import engine.terrain.dem.DemProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;

/**
 * Reads the stored file for one tile and returns the bytes of the entry whose name matches the
 * request.
 */
public class DemRepository implements DemProvider {

    /**
     * Shared result that getPeaksPatch returns when no peak entry is read, so every such call
     * hands back this same array instance.
     */
    public static final byte[] emptyFile = "".getBytes();
    public final DemProvider.Resolution resolution;

    public DemRepository(DemProvider.Resolution resolution) {
        this.resolution = resolution;
    }

    @Override
    public byte[] getDemPatch(int lon, int lat) {
        String demName = "";
        // Only DEM1 and DEM3 map to entry names; any other resolution keeps the initial name.
        if(resolution.equals(DemProvider.Resolution.DEM1)) {
            demName = "dem1";
        } else if(resolution.equals(DemProvider.Resolution.DEM3)) {
            demName = "dem3";
        }

        // GeoTile takes latitude first, so the arguments are passed in the reverse of this
        // method's lon, lat order.
        File f = StorageFiles.findExistingFile(WelbeTia.appContext, new GeoTile(lat, lon).toString());
        try (FileInputStream fis = new FileInputStream(f)) {
            TarArchiveInputStream ais = new TarArchiveInputStream(fis);
            TarArchiveEntry entry = ais.getNextTarEntry();
            while (entry != null) {
                if (entry.getName().equals(demName)) {

                    // The buffer is sized to the whole entry, and readFully either fills it from
                    // the current entry or throws; such a failure lands in the catch below and
                    // ends in null.
                    byte[] byteBuffer = new byte[(int) entry.getSize()];
                    IOUtils.readFully(ais, byteBuffer);

                    return byteBuffer;

                }
                entry = ais.getNextTarEntry();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public byte[] getPeaksPatch(int lon, int lat) {
        File f = StorageFiles.findExistingFile(WelbeTia.appContext, new GeoTile(lat, lon).toString());

        try (FileInputStream fis = new FileInputStream(f)) {
            TarArchiveInputStream ais = new TarArchiveInputStream(fis);
            TarArchiveEntry entry = ais.getNextTarEntry();
            while (entry != null) {
                if (entry.getName().equals("peak")) {

                    byte[] byteBuffer = new byte[(int) entry.getSize()];
                    IOUtils.readFully(ais, byteBuffer);

                    return byteBuffer;

                }
                entry = ais.getNextTarEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached when the archive has no entry named "peak" or an IOException occurred while
        // reading it.
        return emptyFile;

    }

}
