/*
 * Describes a configurable banner: three text lines with sizes and colors, a media or picture
 * source, a button and timings, all bound from XML elements named after the fields. Every field
 * has a default, so an absent element keeps it. isFilled uses the texts, media and button to
 * decide whether there is enough content to show.
 */
package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "banner")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlCustomBanner {
    /**
     * With no name given, the element is named isEnabled after the field; the banner starts
     * enabled.
     */
    @XmlElement(required = true)
    private boolean isEnabled = true;
    /**
     * The sub-headers are exposed through getText1..getText3 and setText1..setText3, but in XML
     * they remain subHeader1..subHeader3.
     */
    @XmlElement(required = false)
    private String subHeader1 = "";
    @XmlElement(required = false)
    private String subHeader2 = "";
    @XmlElement(required = false)
    private String subHeader3 = "";
    @XmlElement(required = false)
    private int text1Size = 100;
    @XmlElement(required = false)
    private int text2Size = 100;
    @XmlElement(required = false)
    private int text3Size = 100;
    @XmlElement(required = false)
    private int letterSpeed = 200;

    /**
     * Colors are plain strings, in #RRGGBB form by default; no method here checks the format.
     */
    @XmlElement(required = false)
    private String subHeader1Color = "#ffffff";

    @XmlElement(required = false)
    private String subHeader2Color = "#5CBC4D";

    @XmlElement(required = false)
    private String mediaUrl = "";

    @XmlElement(required = true)
    private String buttonText = "";

    /**
     * Read through getButtonColor, while the setter and the XML element use btnColor.
     */
    @XmlElement(required = false)
    private String btnColor = "#5CBC4D";

    @XmlElement(required = false)
    private String btnTextColor = "#ffffff";

    @XmlElement(required = false)
    private String bgColor = "#000000";

    @XmlElement(required = true)
    private int sliderTimeOut = 10;

    @XmlElement(required = true)
    private boolean isMediaVideo = false;

    @XmlElement(required = false)
    private String middlePictureUrl = "";

    @XmlElement(required = false)
    private String backGroundPictureUrl = "";

    @XmlElement(required = false)
    private boolean isFullScreenVideo = false;

    @XmlElement(required = false)
    private boolean isFullScreenGif = false;

    public XmlCustomBanner() {
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public int getSliderTimeOut() {
        return sliderTimeOut;
    }

    public void setSliderTimeOut(int sliderTimeOut) {
        this.sliderTimeOut = sliderTimeOut;
    }

    public boolean isMediaVideo() {
        return isMediaVideo;
    }

    public void setMediaVideo(boolean mediaVideo) {
        isMediaVideo = mediaVideo;
    }

    public String getText1() {
        return subHeader1;
    }

    public String getText2() {
        return subHeader2;
    }

    public String getText3() {
        return subHeader3;
    }

    public void setText1(String subHeader1) {
        this.subHeader1 = subHeader1;
    }

    public void setText2(String subHeader2) {
        this.subHeader2 = subHeader2;
    }

    public void setText3(String subHeader3) {
        this.subHeader3 = subHeader3;
    }

    public String getButtonColor() {
        return btnColor;
    }

    public void setBtnColor(String btnColor) {
        this.btnColor = btnColor;
    }

    public String getBtnTextColor() {
        return btnTextColor;
    }

    public void setBtnTextColor(String btnTextColor) {
        this.btnTextColor = btnTextColor;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getSubHeader1Color() {
        return subHeader1Color;
    }

    public void setSubHeader1Color(String subHeader1Color) {
        this.subHeader1Color = subHeader1Color;
    }

    public String getSubHeader2Color() {
        return subHeader2Color;
    }

    public void setSubHeader2Color(String subHeader2Color) {
        this.subHeader2Color = subHeader2Color;
    }

    public String getMiddlePictureUrl() {
        return middlePictureUrl;
    }

    public String getBackGroundPictureUrl() {
        return backGroundPictureUrl;
    }

    public void setMiddlePictureUrl(String middlePictureUrl) {
        this.middlePictureUrl = middlePictureUrl;
    }

    public void setBackGroundPictureUrl(String backGroundPictureUrl) {
        this.backGroundPictureUrl = backGroundPictureUrl;
    }

    public int getLetterSpeed() {
        return letterSpeed;
    }

    public void setLetterSpeed(int letterSpeed) {
        this.letterSpeed = letterSpeed;
    }

    public int getText1Size() {
        return text1Size;
    }

    public int getText2Size() {
        return text2Size;
    }

    public int getText3Size() {
        return text3Size;
    }

    public void setText1Size(int text1Size) {
        this.text1Size = text1Size;
    }

    public void setText2Size(int text2Size) {
        this.text2Size = text2Size;
    }

    public void setText3Size(int text3Size) {
        this.text3Size = text3Size;
    }

    public boolean isFullScreenVideo() {
        return isFullScreenVideo;
    }

    public void setFullScreenVideo(boolean fullScreenVideo) {
        isFullScreenVideo = fullScreenVideo;
    }

    public boolean isFullScreenGif() {
        return isFullScreenGif;
    }

    public void setFullScreenGif(boolean fullScreenGif) {
        isFullScreenGif = fullScreenGif;
    }

    /**
     * Java precedence groups this as (any non-empty sub-header, or a non-video mediaUrl or
     * background picture) AND a non-empty buttonText, OR a full-screen video with a non-empty
     * mediaUrl. Example: with all sub-headers empty, isMediaVideo false, backGroundPictureUrl
     * "bg.png" and buttonText "Buy", the result is true. Changing only buttonText to "" gives
     * false, unless isFullScreenVideo is true and mediaUrl is non-empty. middlePictureUrl and
     * isFullScreenGif play no part. mediaUrl and backGroundPictureUrl are dereferenced without
     * null checks, so they must stay non-null.
     */
    public boolean isFilled() {
        return ((subHeader1 != null && !subHeader1.isEmpty()) ||
            (subHeader2 != null && !subHeader2.isEmpty()) ||
            (subHeader3 != null && !subHeader3.isEmpty()) ||

            (!isMediaVideo && (!mediaUrl.isEmpty() || !backGroundPictureUrl.isEmpty()))) && (buttonText != null && !buttonText.isEmpty()
        ) || (isFullScreenVideo && !mediaUrl.isEmpty());
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }
}
