/*
 * Display data for one server cell: its name, a recent-login label, a status id that picks the
 * background and text colour, and an index.
 */
package name.wwd.update;

public class ImageInfo {
	public String imageMsg;//信息
	public String zuijin;//最近登录标记
	public int bgId;//背景id
	public int index;//编号
	public ImageInfo(String imageMsg, String zuijin,int bgId, int index) {
		this.imageMsg = imageMsg;
		this.bgId = bgId;
		this.index = index;
		this.zuijin = zuijin;
	}
}
