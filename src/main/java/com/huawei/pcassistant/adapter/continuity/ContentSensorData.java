/*
 * Holds one piece of shared content as a JSON-mapped object: Gson's SerializedName annotations
 * bind each field to its JSON key, and the nested ContentSensorParam carries the channel, share
 * URI and digest flag. Getters expose only part of the fields. Only digestText has a setter, so it
 * is the one value meant to be filled in after the object is built. Both toString methods build
 * their text through the same helper calls.
 */
package com.huawei.pcassistant.adapter.continuity;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff2.TextHelper;

public class ContentSensorData {

  public static final class ContentSensorParam {
    @com.google.gson.annotations.SerializedName("channel")
    public String channel;

    @com.google.gson.annotations.SerializedName("shareUri")
    public String shareUri;

    @com.google.gson.annotations.SerializedName("isDigest")
    public int isDigest;

    @Override
    public final String toString() {
      // Fields are written as channel, isDigest, shareUri, which is not their declaration order.
      final StringBuilder sb = TextHelper.startBuilder("ContentSensorParam{channel='");
      SinkLogHelper.appendStringCharString(sb, this.channel, '\'', ", isDigest=");
      sb.append(this.isDigest);
      sb.append(", shareUri='").append(this.shareUri);
      sb.append('\'');
      sb.append('}');
      return sb.toString();
    }
  }

  @com.google.gson.annotations.SerializedName("url")
  private String url;

  @com.google.gson.annotations.SerializedName("source")
  private String source;

  @com.google.gson.annotations.SerializedName("title")
  private String title;

  @com.google.gson.annotations.SerializedName("imageUri")
  private String imageUri;

  @com.google.gson.annotations.SerializedName("mhtPath")
  private String mhtPath;

  @com.google.gson.annotations.SerializedName("description")
  private String description;

  @com.google.gson.annotations.SerializedName("digestText")
  private String digestText;

  @com.google.gson.annotations.SerializedName("appName")
  private String appName;

  @com.google.gson.annotations.SerializedName("params")
  private ContentSensorParam params;


  @Override
  public final String toString() {
    // digestText is left out of this string, while params is printed through its own toString
    // inside quotes, and a null params prints as "null".
    final StringBuilder sb = TextHelper.startBuilder("ContentSensorData{url='");
    SinkLogHelper.appendStringCharString(sb, this.url, '\'', ", title='");
    SinkLogHelper.appendStringCharString(sb, this.title, '\'', ", imageUri='");
    SinkLogHelper.appendStringCharString(sb, imageUri, '\'', ", mhtPath='");
    SinkLogHelper.appendStringCharString(sb, mhtPath, '\'', ", params='");
    sb.append(params);
    sb.append('\'');
    sb.append(", description='");
    SinkLogHelper.appendStringCharString(sb, description, '\'', ", source='");
    SinkLogHelper.appendStringCharString(sb, source, '\'', ", appName='");
    return sb.append(this.appName).append('\'').append('}').toString();
  }


  public final String getDigestText() {
    return digestText;
  }

  public final ContentSensorParam getParams() {
    return params;
  }

  public final String getSource() {
    return source;
  }

  public final String getTitle() {
    return title;
  }

  public final String getUrl() {
    return url;
  }

  /**
   * Lets digestText be replaced after construction, since no other field of this class can be
   * changed from outside.
   */
  public final void setDigestText(String digestText) {
    this.digestText = digestText;
  }

}
