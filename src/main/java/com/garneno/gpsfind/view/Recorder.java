package com.garneno.gpsfind.view;

/**
 * One recording shown by RecoderAdapter.
 */
public class Recorder {
    /**
     * Length in seconds.
     */
    public float time;
}
