/*
 * Holds one sticker pack's metadata and its stickers, and moves them between screens through a
 * Parcel. Fields are package-private, so the loader, validator and details screen read them
 * directly, while the stickers and the whitelist flag go through accessors. The Parcel constructor
 * must read exactly the sequence that writeToParcel writes, or every later field shifts. CREATOR
 * is taken from Sticker rather than built here.
 */
package com.fenvelio.westickers;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A sticker pack, either made on the phone (localStickerPack "true") or listed by the catalogue
 * server. It is kept in the stickerbook as JSON and handed between screens as a Parcelable.
 */
public class StickerPack implements Parcelable {
    /**
     * The details screen compares this as the text "true", ignoring case; any other value, null
     * included, marks a pack from the catalogue server.
     */
    String localStickerPack;
    String identifier;
    String name;
    String trayImageFile;
    String publisher;
    /**
     * Where the tray icon is read from. It may be null and crosses a Parcel as its string form.
     */
    Uri trayImageUri;
    String publisherEmail;
    String publisherWebsite;
    String privacyPolicyWebsite;
    String licenseAgreementWebsite;
    String iosAppStoreLink;
    String androidPlayStoreLink;
    /**
     * Starts empty so getTotalSize and addLocalSticker work before setStickers is called.
     * setStickers stores the given list object itself, so later changes made through either
     * reference are shared.
     */
    private List<Sticker> stickers = new ArrayList<>();
    private boolean isWhitelisted;

    /**
     * Fills only the pack metadata; the store links, stickers and whitelist flag keep their
     * defaults until their setters are called.
     */
    public StickerPack(String localStickerPack, String identifier, String name, String trayImageFile, String publisher, Uri trayImageUri,
                       String publisherEmail, String publisherWebsite, String privacyPolicyWebsite, String licenseAgreementWebsite, Context context) {
        this.localStickerPack = localStickerPack;
        this.identifier = identifier;
        this.name = name;
        this.trayImageFile = trayImageFile;
        this.publisher = publisher;
        this.trayImageUri = trayImageUri;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
    }

    /**
     * A null tray string is turned back into a null Uri, and the final byte becomes the whitelist
     * flag, where any nonzero value means true.
     */
    StickerPack(Parcel in) {
        localStickerPack = in.readString();
        identifier = in.readString();
        name = in.readString();
        trayImageFile = in.readString();
        publisher = in.readString();
        String trayImageUriString = in.readString();
        trayImageUri = trayImageUriString != null ? Uri.parse(trayImageUriString) : null;
        publisherEmail = in.readString();
        publisherWebsite = in.readString();
        privacyPolicyWebsite = in.readString();
        licenseAgreementWebsite = in.readString();
        iosAppStoreLink = in.readString();
        androidPlayStoreLink = in.readString();
        stickers = in.createTypedArrayList(Sticker.CREATOR);
        isWhitelisted = in.readByte() != 0;
    }

    public static final Parcelable.Creator<StickerPack> CREATOR = Sticker.STICKER_PACK_CREATOR;

    public String getIdentifier() {
        return identifier;
    }

    public String getLocalStickerPack() {
        return localStickerPack;
    }

    public List<Sticker> getStickers() {
        return stickers;
    }

    public void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
    }

    /**
     * Adds up each sticker's size field in bytes. An empty list gives 0, and stickers whose WebP
     * file was missing when they were added count as 0.
     */
    public long getTotalSize() {
        long total = 0;
        for (Sticker sticker : stickers) {
            total += sticker.size;
        }
        return total;
    }

    public boolean getIsWhitelisted() {
        return isWhitelisted;
    }

    public void setIsWhitelisted(boolean isWhitelisted) {
        this.isWhitelisted = isWhitelisted;
    }

    public void setAndroidPlayStoreLink(String androidPlayStoreLink) {
        this.androidPlayStoreLink = androidPlayStoreLink;
    }

    public void setIosAppStoreLink(String iosAppStoreLink) {
        this.iosAppStoreLink = iosAppStoreLink;
    }

    /**
     * Adds a sticker named by its id. uri is the WebP that WhatsApp reads, localUri the image the
     * lists show; the size is that of the WebP file, 0 while it does not exist yet.
     */
    public void addLocalSticker(String id, Uri uri, Context context, Uri localUri) {
        // Each local sticker starts with a one-entry emoji list holding a fixed value. It is
        // copied into a new ArrayList so the list can grow or shrink later.
        Sticker sticker = new Sticker(id, uri, localUri, new ArrayList<>(Arrays.asList("\uD83D\uDE00")));
        // File.length gives 0 for a file that does not exist, so a sticker added before its WebP
        // is written gets size 0.
        if (uri.getPath() != null) {
            sticker.setSize(new File(uri.getPath()).length());
        }
        stickers.add(sticker);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(localStickerPack);
        dest.writeString(identifier);
        dest.writeString(name);
        dest.writeString(trayImageFile);
        dest.writeString(publisher);
        // Writes null for a missing tray uri so the reader can restore null rather than parse an
        // empty Uri.
        dest.writeString(trayImageUri != null ? trayImageUri.toString() : null);
        dest.writeString(publisherEmail);
        dest.writeString(publisherWebsite);
        dest.writeString(privacyPolicyWebsite);
        dest.writeString(licenseAgreementWebsite);
        dest.writeString(iosAppStoreLink);
        dest.writeString(androidPlayStoreLink);
        dest.writeTypedList(stickers);
        // The flag goes last as a single byte, 1 or 0, matching the last read in the Parcel
        // constructor.
        dest.writeByte((byte) (isWhitelisted ? 1 : 0));
    }

    @Override
    public String toString() {
        return "StickerPack{" +
                "identifier='" + identifier + '\'' +
                ", name='" + name + '\'' +
                ", localStickerPack='" + localStickerPack + '\'' +
                ", stickers=" + stickers +
                '}';
    }
}
