// Stand-in for the ad SDK's bundled HTML: a placeholder for the IMA player page (not rebuilt), which
// would call prepareIMA/initIMAWithTag/playAd and report through pokktbridge:// URLs.
package html;

public class HtmlSources {
    public static final String IMA_HTML_SOURCE = "<html><body style=\"margin:0;background:#000\"></body></html>";
}
