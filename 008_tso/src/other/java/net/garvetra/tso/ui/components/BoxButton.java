package net.garvetra.tso.ui.components;

public enum BoxButton {
	ok("captions.ok", "\r"),
	yes("captions.yes", "Y\r"),
	no("captions.no", "N\u001b"),
	cancel("captions.cancel", "\u001b");
	
	public String captionId;
	private String shortcuts;
	
	BoxButton(String captionId, String shortcuts) {
		this.captionId = captionId;
		this.shortcuts = shortcuts;
	}

	public String getCaptionId() {
		return captionId;
	}

	public String getShortcut() {
		return shortcuts;
	}
}
