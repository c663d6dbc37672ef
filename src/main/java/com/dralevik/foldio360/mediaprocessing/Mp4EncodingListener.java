package com.dralevik.foldio360.mediaprocessing;

import java.io.File;

/**
 * Encoding callbacks; onEncode reports seq out of maxSeq as frames complete.
 */
public interface Mp4EncodingListener {
    /** when encoding is done, delivers the encoded file
     * @param result*/
    public void onEncodingFinished(File result);
    /** when encoding is in process, delivers the progress
     * @param seq  current number of jpeg encoded
     * @param maxSeq max number of jpeg to encode */
    public void onEncode(int seq, int maxSeq);
}
