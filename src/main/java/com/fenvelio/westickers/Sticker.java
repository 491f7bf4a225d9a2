/*
 * Holds one sticker's file name, emoji list, byte size and remote and local URIs, and carries them
 * between components as a Parcelable. writeToParcel and the Parcel constructor must handle the
 * same fields in the same order: name, emojis, size, uri, then localUri, written as a null string
 * when absent. CREATOR rebuilds Sticker objects from that stream; STICKER_PACK_CREATOR does the
 * same for StickerPack through its Parcel constructor.
 */
package com.fenvelio.westickers;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class Sticker implements Parcelable {
    @NonNull
    String imageFileName;
    @NonNull
    List<String> emojis;
    /**
     * Zero until setSize is called or the value is read back from a parcel; no constructor sets
     * it.
     */
    long size;

    Uri uri;


    /**
     * Optional; only the four-argument constructor and setLocalUri set it, and a null value
     * survives parcelling.
     */
    Uri localUri;

    public Sticker(@NonNull String imageFileName, @NonNull List<String> emojis) {
        this.imageFileName = imageFileName;
        this.emojis = emojis;
    }

    public Sticker(@NonNull String imageFileName, @NonNull Uri uri, @NonNull List<String> emojis) {
        this.imageFileName = imageFileName;
        this.emojis = emojis;
        this.uri = uri;
    }

    /**
     * Hands parcel reading to StickerPack's own Parcel constructor and sizes arrays of StickerPack
     * rather than Sticker.
     */
    @NonNull
    public static final Parcelable.Creator<StickerPack> STICKER_PACK_CREATOR = new Parcelable.Creator<StickerPack>() {

        @NonNull
        @Override
        public StickerPack createFromParcel(@NonNull Parcel in) {
            return new StickerPack(in);
        }

        @NonNull
        @Override
        public StickerPack[] newArray(int size) {
            return new StickerPack[size];
        }
    };

    public Sticker(@NonNull Parcel in) {
        imageFileName = in.readString();
        emojis = in.createStringArrayList();
        size = in.readLong();
        // Parsed without a null check, matching writeToParcel, which writes uri.toString()
        // unconditionally.
        uri = Uri.parse(in.readString());
        String localUriString = in.readString();
        // A null string marks an absent local URI, as written by writeToParcel.
        localUri = localUriString != null ? Uri.parse(localUriString) : null;
    }


    public Sticker(@NonNull String imageFileName, @NonNull Uri uri, @NonNull Uri localUri, @NonNull ArrayList<String> emojis) {
        this.imageFileName = imageFileName;
        this.emojis = emojis;
        this.uri = uri;
        this.localUri = localUri;
    }

    public void setSize(long size){
                this.size = size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(imageFileName);
        dest.writeStringList(emojis);
        dest.writeLong(size);
        // uri must be set before parcelling, since toString is called on it directly.
        dest.writeString(uri.toString());
        if (localUri != null) {

            dest.writeString(localUri.toString());
        } else {
            dest.writeString(null);
        }
    }

    @NonNull
    public static final Creator<Sticker> CREATOR = new Creator<Sticker>() {
        @NonNull
        @Override
        public Sticker createFromParcel(@NonNull Parcel in) {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };

    public Uri getUri() {
        return uri;

    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }


    public Uri getLocalUri() {
        return localUri;

    }

    public void setLocalUri(Uri uri) {
        this.localUri = uri;
    }
    @NonNull
    public String getImageFileName(){
        return imageFileName;

    }

    @NonNull
    @Override
    public String toString() {
        return "Sticker{" +
                "imageFileName='" + imageFileName + '\'' +
                ", emojis=" + emojis +
                ", uri=" + uri +
                ", localUri=" + localUri +
                ", size=" + size +
                '}';
    }
}
