/*
 * Holds one public flag per copyable setting group; SettingsClipboard reads these flags to choose
 * which fields to transfer. Every flag defaults to false, and setAll switches all 17 at once.
 */
package np.app.fixflick.model;

/**
 * Choice what to copy/paste between jobs 
 */
public class SettingsCopyChoice {
	public boolean fisheye = false;
	public boolean sharp = false;
	public boolean shake = false;
	public boolean noise = false;
	public boolean colorLevels = false;
	
	public boolean colorExp = false;
	public boolean effect = false;
	
	public boolean colorSat = false;
	public boolean colorWb = false;
	public boolean rotCrop = false;
	public boolean speed = false;
	public boolean flicker = false;
	public boolean outSize = false;
	public boolean outFormat = false;
	public boolean outQuality = false;
	public boolean outAudio = false;
	public boolean outInterlace = false;
	
	public void setAll(boolean v) {
		fisheye = v;
		sharp = v;
		shake = v;
		noise = v;
		colorLevels = v;
		colorSat = v;
		colorWb = v;
		rotCrop = v;
		speed = v;
		flicker = v;
		outSize = v;
		outFormat = v;
		outQuality = v;
		outAudio = v;
		outInterlace = v;
	
		colorExp = v;
		effect = v;		
	}
}
