package zenrovik;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation shows one frame of its image list at a time. step moves to the next frame, isOver
 * is true on the last frame until restart goes back to the first.
 */
public class Animation {

    private Image m_imageList[];
    private int m_nFrame = 0;

    public void setImageList(Image[] p_imageList) {
        m_imageList = p_imageList;
        m_nFrame = 0;
    }

    public void draw(Graphics p_g, int p_nX, int p_nY) {
        p_g.drawImage(m_imageList[m_nFrame], p_nX, p_nY, Graphics.LEFT | Graphics.TOP);
    }

    public int getWidth() {
        return m_imageList[0].getWidth();
    }

    public int getHeight() {
        return m_imageList[0].getHeight();
    }

    public void step() {
        if(!isOver()) {
            m_nFrame++;
        }
    }

    public boolean isOver() {
        return m_nFrame == m_imageList.length - 1;
    }

    public void restart() {
        m_nFrame = 0;
    }
}
