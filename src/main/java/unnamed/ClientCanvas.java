/*
 * Declares what a drawing surface offers: a screen manager, soft-key labels with action codes,
 * size and refresh, pointer support, decoding image bytes into pixel arrays, and a text-input
 * prompt.
 */
package unnamed;

public interface ClientCanvas
{
    public void setScreens(ScreenManager m);

    public void setSoftKeys(String[] labels, byte[] actions);

    public int getWidth();

    public int getHeight();

    public void refreshScreen();

    public boolean hasPointerEvents();

    public void showCanvas();

    public boolean decodeImageRgb(byte[] data, int width, int scale, int ix, int iy, int id2, int[] argb);

    public boolean decodeImageSafely(byte[] data, int start, int lengthHint, int width, int scale, int format, int[] limits);

    public void showTextInput(String title, String txt, TextItem dest, boolean password, int maxLen);
}
