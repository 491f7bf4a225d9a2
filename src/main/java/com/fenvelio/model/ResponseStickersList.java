/*
 * Gson-mapped model for a response that holds several string values and a list of sticker entries.
 * The outer object keeps the list, and the nested Stickers class holds the fields of each entry.
 * Three Stickers fields map hyphenated JSON keys through @SerializedName, and every other field
 * binds by its own name. Stickers compares by the numeric value of its sort_order string, so a
 * parsed list can be ordered with Collections.sort.
 */
package com.fenvelio.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ResponseStickersList implements Serializable {

    /**
     * All six values are held as strings exactly as Gson reads them, and nothing in this class
     * converts them to numbers or booleans.
     */
    private String home_screen_add_to_whatsapp, home_screen_app_open, header, detail_screen_open, click_count, detail_screen_add_to_whatsapp;
    private ArrayList<Stickers> stickers;

    public String getDetail_screen_open() {
        return detail_screen_open;
    }

    public void setDetail_screen_open(String detail_screen_open) {
        this.detail_screen_open = detail_screen_open;
    }

    public String getClick_count() {
        return click_count;
    }

    public void setClick_count(String click_count) {
        this.click_count = click_count;
    }

    public String getDetail_screen_add_to_whatsapp() {
        return detail_screen_add_to_whatsapp;
    }

    public void setDetail_screen_add_to_whatsapp(String detail_screen_add_to_whatsapp) {
        this.detail_screen_add_to_whatsapp = detail_screen_add_to_whatsapp;
    }

    public ArrayList<Stickers> getStickers() {
        return stickers;
    }

    public void setStickers(ArrayList<Stickers> stickers) {
        this.stickers = stickers;
    }

    public String getHome_screen_app_open() {
        return home_screen_app_open;
    }

    public void setHome_screen_app_open(String home_screen_app_open) {
        this.home_screen_app_open = home_screen_app_open;
    }

    public String getHome_screen_add_to_whatsapp() {
        return home_screen_add_to_whatsapp;
    }

    public void setHome_screen_add_to_whatsapp(String home_screen_add_to_whatsapp) {
        this.home_screen_add_to_whatsapp = home_screen_add_to_whatsapp;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    /**
     * This is a non-static inner class, so each instance keeps a reference to its enclosing
     * ResponseStickersList, and serializing one entry also serializes that outer object.
     */
    public class Stickers implements Serializable, Comparable<Stickers> {
        private String visible, count, name, publisher;
        /**
         * These JSON keys contain hyphens, which Java names cannot hold, so the annotations bind
         * them to underscore fields.
         */
        @SerializedName("app-url-ios")
        private String app_url_ios;
        @SerializedName("app-url-android")
        private String app_url_android;
        @SerializedName("sort-order")
        private String sort_order;
        private  String key;

        public String getVisible() {
            return visible;
        }

        public void setVisible(String visible) {
            this.visible = visible;
        }

        public String getCount() {
            return count;
        }

        public void setCount(String count) {
            this.count = count;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getApp_url_ios() {
            return app_url_ios;
        }

        public void setApp_url_ios(String app_url_ios) {
            this.app_url_ios = app_url_ios;
        }

        public String getApp_url_android() {
            return app_url_android;
        }

        public void setApp_url_android(String app_url_android) {
            this.app_url_android = app_url_android;
        }

        public String getSort_order() {
            return sort_order;
        }

        public void setSort_order(String sort_order) {
            this.sort_order = sort_order;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getPublisher() {
            return publisher;
        }

        public void setPublisher(String publisher) {
            this.publisher = publisher;
        }

        @Override
        public int compareTo(Stickers stickers) {
            // Orders ascending by numeric sort_order: for "2" against "10" it returns 2 - 10 = -8,
            // so "2" comes first, where a string comparison would put "10" first. Both values must
            // be decimal integers, because null or non-numeric text makes parseInt throw
            // NumberFormatException, which aborts the whole sort.
            return (Integer.parseInt(sort_order) - Integer.parseInt(stickers.sort_order));
        }
    }

}
