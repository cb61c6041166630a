/*
 * Lets a caller pass an artist name to the fragment that receives it.
 */
package com.pelnotra.music.free.mainui;

public interface ArtistNameReceiver {

    void setArtistName(String artistName);

}
