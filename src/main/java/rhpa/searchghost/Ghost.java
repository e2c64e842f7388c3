/*
 * Holds one marker's polar position, alpha strength and life countdown, and draws it on a canvas
 * relative to a rotating heading. Create returns an active marker with life 255 and strength 0.
 * strength adds to the paint alpha and clamps it to 0..255. die lowers life and deactivates the
 * marker only once both life and strength are at or below zero. Draw turns the angle minus the
 * heading into screen offsets scaled by distance and zoom.
 */
package rhpa.searchghost;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class Ghost {
    static final int selectsize = 137;
    double m_distance;
    int m_arc;
    int m_strength;
    int m_life;
    boolean m_active;
    boolean m_increase;
    float zoomz;
    
    Ghost()
    {
    	m_distance = 0;
    	m_arc = 0;
    	m_strength = 0;
    	m_life = 0;
    	m_active = false;
    	m_increase = true;
    	zoomz = 0;
    }
    
    static Ghost Create(double distance, int arc)
    {
        Ghost  NewGhost =  new Ghost();     
        NewGhost.m_distance = distance;
        NewGhost.m_arc = arc;
        NewGhost.m_strength = 0;
        NewGhost.m_active = true;
        NewGhost.m_life = 255;
        return NewGhost;
    }

    void Draw(Canvas canvas, Bitmap bm, int m_R_arc, int m_c_screen_x, int m_c_screen_y, float zoom)
    {
    	// Zoom is stored before the active check, so ZoomInt always uses the latest value passed
    	// in.
    	zoomz = zoom;
        if(! m_active) return;

        Paint m_paint = new Paint();
        
        if( m_active)
        {
            // Example: arc 90, heading 0, distance 1, zoom 1 gives x = 0 and y = 105 pixels from
            // the centre point.
            int x = ZoomInt( ( int ) ( Math.cos( (  m_arc - m_R_arc  ) *Math.PI/180 )  *105 * m_distance) );
            int y = ZoomInt( ( int ) ( Math.sin( (  m_arc - m_R_arc  ) *Math.PI/180 )  *105 * m_distance) );

            x += m_c_screen_x;
            y += m_c_screen_y;
            //반투명 처리
            m_paint.setAlpha(m_strength);
            canvas.drawBitmap(bm , null, new Rect(x-ZoomInt(16), y-ZoomInt(16), x+ZoomInt(16), y+ZoomInt(16)), m_paint);
        }
    }

    public void die()
    {
    	m_life --;
        if ( m_life <= 0 && m_strength <= 0 )
        {
            m_active = false;
            m_life = 0;
        }
    }
    public void strength(int s)
    {
    	m_strength += s;
    	if ( m_strength < 0 ) m_strength = 0;
    	if ( m_strength > 255 ) m_strength = 255;
    }
    
    int ZoomInt(int m_z)
    {
    	return (int) (zoomz * m_z);
    }
    
}
