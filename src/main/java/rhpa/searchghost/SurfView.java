/*
 * Draws a radar-style ghost detector screen on a background thread and handles taps on its header
 * and panels. Audio samples passed to setfrequency go to a CalculateGhost, which the draw thread
 * reads every frame for the level bar, the spectrum trace and a running count. Each frame the
 * thread stores that count, takes its change from the previous slot, and MakeCreateGhost turns
 * runs of rises into ghosts added to or retired from arGhost. The thread starts in surfaceCreated
 * and is joined in surfaceDestroyed. All drawing and hit-testing use a 480-wide layout scaled by
 * zoomz, and dialogs and toasts use m_SearchghostActivity as their context.
 */
package rhpa.searchghost;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.util.ArrayList;

class SurfView extends SurfaceView implements SurfaceHolder.Callback {
	   /**
	    * Sleep in milliseconds after each frame, so the loop runs at most about 50 frames per
	    * second.
	    */
	   static final int DELAY = 20;
	   static final int RAD = 24;
	   DrawThread mThread;
	   ArrayList<Ghost> arGhost = new ArrayList<Ghost>();
	   /**
	    * m_timer cycles 0..139 and is the sweep radius; m_tim215 cycles 0..214 and indexes the
	    * count history.
	    */
	   int m_timer = 0;
	   int m_tim215 = 0;
	   SearchghostActivity m_SearchghostActivity;
	   /**
	    * Number of consecutive rising slots that count as one ghost; taps set it to 3, 4 or 5.
	    */
	   int sensitivity = 4;
	   boolean fboot = true;
	   Bitmap mBack;
	   float mRotate = 0;
	   float mOldRotate = 0;
	   static final int selectsize = 140;   // 선택영역좌표
	   int[] countdb = new int[255];
	   int[] countdbid = new int[255];
	   int language = 1;
	   /**
	    * Layout scale, equal to the surface width divided by 480; a 720-pixel-wide surface gives
	    * 1.5, so ZoomInt(100) is 150.
	    */
	   float zoomz = 1f;  // database 해상도
	   /**
	    * A pool with one stream; ddok and click hold the ids that load returns, and play uses
	    * those ids.
	    */
	   SoundPool pool = new SoundPool(1,AudioManager.STREAM_MUSIC,0);   
	   int ddok,click;   // 똑
	   Bitmap ghost;


    SurfaceHolder mHolder;
    
    public CalculateGhost mCalculateGhost; // 유령확인1   
		
    public SurfView(Context context) {
        super(context);
		    ddok=pool.load(context, R.raw.ddok, 1);
		    click=pool.load(context, R.raw.click,1);

        ghost = BitmapFactory.decodeResource(getResources(), R.drawable.ghost);
        bit = BitmapFactory.decodeResource(getResources(), R.drawable.radar);
        mHolder = getHolder();
        mHolder.addCallback(this);
    
        mCalculateGhost = new CalculateGhost();
        
    }
    
    public void surfaceCreated(SurfaceHolder holder) {
   
        // A new thread is made on every surface creation, because a finished Thread cannot be
        // started again.
        mThread = new DrawThread(mHolder);
        mThread.start();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Raise the exit flag, then keep retrying join so the surface is not released while the
        // thread still draws.
        mThread.bExit = true;
        while (true) {
            try {
                mThread.join();
                break;
            } catch (Exception e) {
            }
        }
    }

    Bitmap bit;
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    	zoomz=(float)width/480;  // zoom비율에 따른 database의 확장 비율
    	
        if (mThread != null)
            mThread.SizeChange(width, height);
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN is consumed; every other action returns false.
		boolean check = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Same lock the draw thread holds for a frame, so a sensitivity change lands between
			// frames.
			synchronized (mHolder) {
                // Header band, y 17..70 scaled: x 0..225 opens help, 225..305 sets 3 with a
                // warning toast, 305..385 sets 4, 385..465 sets 5; x exactly 225 matches no
                // button.
                if (ZoomInt(17) <=(int) event.getY()  && (int) event.getY()    <=ZoomInt(70)) {
                    if ((int) event.getX()   >0 && (int) event.getX()  <ZoomInt(225)) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(m_SearchghostActivity);
						if (language == 1) {
							dialog.setTitle("감도 선택");
							dialog.setMessage("감도를 선택 합니다.\n오랜시간 아무것도 나타나지 않으면  감도를 높이세요.\n하지만 감도가 높으면 정확도가 떨어집니다.");
						} else {
							dialog.setTitle("Select sensitivity");
							dialog.setMessage("Select sensitivity.\nIf a long time nothing happens Please raise sensitivity.\nBut A high sensitivity is a less precise.");
						}
						dialog.setNeutralButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
                                                        int which) {
										dialog.dismiss();
									}
								});
						dialog.show();
					}
                    if (ZoomInt(225) <(int) event.getX()  && (int) event.getX()  <=ZoomInt(305)) {

        						 pool.play(click, 1, 1, 0, 0, 1);
						
						if (language == 1) {
							Toast.makeText(m_SearchghostActivity,
									"감도가 높으면 정확도가 떨어집니다.",
			                        Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(m_SearchghostActivity,
									"A high sensitivity is a less precise.",
			                        Toast.LENGTH_SHORT).show();
						}
						sensitivity = 3;
					}
                    if (ZoomInt(305) <(int) event.getX()  && (int) event.getX()  <=ZoomInt(385)) {
                        pool.play(click, 1, 1, 0, 0, 1);
                        sensitivity = 4;
					}
                    if (ZoomInt(385) <(int) event.getX()  && (int) event.getX()  <=ZoomInt(465)) {
                        pool.play(click, 1, 1, 0, 0, 1);
                        sensitivity = 5;
					}
				}
                // Tap below the header shows one dialog, with its text chosen by band: radar
                // 70..445, spectrum 445..615, abnormal 615..705; below 705 it shows with only the
                // OK button.
                if (ZoomInt(70) < (int) event.getY()  && (int) event.getY()  <= ZoomInt(800)) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(m_SearchghostActivity);
                    if (ZoomInt(70) < (int) event.getY()  && (int) event.getY()  <= ZoomInt(445)) {
						if (language == 1) {
							dialog.setTitle("유령 레이더");
							dialog.setMessage("유령을 레이더 형태로 탐지합니다.\n유령이 붉은 점으로 표시됩니다.\n마이크 센서의 파장을 독창적인 알고리즘으로 분석합니다.\n검색 거리는 마이크 감도에 따라 차이가 납니다.");
						} else {
							dialog.setTitle("Ghost Radar");
							dialog.setMessage("Ghost in the form of radar detection.\nGhost displays a red dot.\nMicrophone sensor with a wavelength of unique algorithms to analyze.\nSearch distance will depending on the sensitivity of the microphone.");
						}
					}
                    if (ZoomInt(445)<(int) event.getY()  && (int) event.getY()  <=ZoomInt(615)) {
						
						if (language == 1) {
								dialog.setTitle("파장 스펙트럼 분석");
								dialog.setMessage("포착된 파장을 표시 합니다.");
						} else {
								dialog.setTitle("Frequency spectrum analysis");
								dialog.setMessage("To display the captured sound waves.");
						}
					}
                    if (ZoomInt(615) < (int) event.getY()  && (int) event.getY()  <= ZoomInt(705)) {
						if (language == 1) {
							dialog.setTitle("비정상파장");
							dialog.setMessage("비정상적인 파장의 빈도를 표시 합니다.");
						} else {
							dialog.setTitle("Abnormal Frequency");
							dialog.setMessage("The frequency of abnormal wave is displayed.");
						}
					}
					dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
				check = true;
			}
		}
		return check;
	}

    /**
     * Hands the samples on and always reports true.
     */
    public boolean setfrequency(short[] sdata) {
        mCalculateGhost.setfrequency(sdata);
        return true;
    }
    
    /**
     * Stored without locking and read by the draw thread on its next frame.
     */
    public boolean setrotate(float rotate) {
        mRotate = rotate;
        return true;
    }
    
  //유령회수
    public void MakeCreateGhost() {
		// sensitivity번 연속 증가하면 하나로 셈
		int counthi = 0;
		// Scans the 215 differences, counting a ghost each time sensitivity rises occur in a row,
		// then restarting; with sensitivity 4, six rises then a drop give one, and eight rises
		// give two.
		int mcounthi = 0;
    	for (int i=0; i<215;i++) {
			if (countdbid[i] > 0) {
				counthi++;	
			}
			if (countdbid[i]<=0) {
				counthi = 0;
			}
			if (counthi >= sensitivity) {
				counthi=0;
				mcounthi++;
			}
			
		}
        // At most one ghost changes per frame. When there are fewer runs than ghosts, the oldest
        // is weakened and removed only once it is inactive.
        if (mcounthi > arGhost.size()) {
        	CreateGhost();
        }
        if (mcounthi < arGhost.size() && arGhost.size() > 0) {
                Ghost gz = arGhost.get(0);
                gz.die(); 
                if (!gz.m_active) // 비활성이면
                arGhost.remove(0);
         } 	
}
    
    public void CreateGhost() {
        // Distance falls as the level rises: a level of 60 gives 0.4, and levels of 95 or more
        // give under 0.05, so no ghost is made.
        double distance = 1 - mCalculateGhost.getSeldb( 1) / 100.0;
        if (distance < 0.05) {
                return;
        }
        long time = System.currentTimeMillis();
        // The angle comes from the clock in tens of milliseconds, taken modulo 360.
        int m = (int)time / 10 % 360;
        Ghost NewGhost = Ghost.Create(distance, m);
        arGhost.add(NewGhost);
	}
   
    
    
    class DrawThread extends Thread {
        SurfaceHolder mHolder;
        DrawThread(SurfaceHolder Holder) {
            mHolder = Holder;
            bExit = false;
        }
        
        boolean bExit;
        int mWidth;
        int mHeight;
        int temp;
        public void SizeChange(int Width, int Height) {
            mWidth = Width;
            mHeight = Height;
        }

        public void run() {
            while (false == bExit) {
                m_timer++;
                // The sound plays once per sweep of 140 frames, so at least every 2.8 seconds.
                if (m_timer >= 140) { m_timer=0; pool.play(ddok, 1, 1, 0, 0, 1);}
                 
                m_tim215++;
                if (m_tim215 >= 215)  m_tim215=0;

                // The sweep reaches a ghost near radius 108 times its distance. At distance 0.5
                // the target is 54, so m_timer 46..56 adds 51 and other frames subtract 5.
                for (int i=0; i< arGhost.size();i++) {
                	Ghost myghost = arGhost.get(i);
                	if ((108 * myghost.m_distance - m_timer) >=-2 && (108 * myghost.m_distance-m_timer)<=8 ) {
                          myghost.strength( 51);   // 감지
                	} else {
                		  myghost.strength( -5);     // 감지안됨
                	}                	                    
                }
                
                synchronized (mHolder) {
                    Canvas canvas = mHolder.lockCanvas();
                    // A null canvas ends the thread, not just this frame.
                    if (canvas == null) return;

                    mCalculateGhost.setTurn(m_timer);
                    
                    canvas.drawBitmap(bit, null,
                    new Rect(0, 0, ZoomInt(480), ZoomInt(800)), null);  
                                      	                    
                    // The wave bitmap is decoded again on every frame.
                    Bitmap back = BitmapFactory.decodeResource(getResources(), R.drawable.wave);
                    Paint m_paint = new Paint();
                    // Fades as the sweep grows: at m_timer 139 the alpha is 255 minus 222, which
                    // is 33.
                    m_paint.setAlpha(255-(int)(m_timer*1.6));   // 점점투명
                                      
                    // A square centred on (214, 260) whose half-width equals m_timer, the same
                    // centre used for the ghosts.
                    canvas.drawBitmap(back, null,
                        ZoomRect(214 - m_timer, 260 - m_timer,
                    		       m_timer + 214 + 1 ,  m_timer + 260 + 1
                        ), m_paint);                         
                      
                    
                    for (int i=0; i< arGhost.size();i++) {              
                            arGhost.get(i).Draw(canvas, ghost, (int)mRotate, ZoomInt(214), ZoomInt(260), zoomz);
                            if (bExit) break;
                    }

                    m_paint.setAlpha(255);
                    // Marker over the chosen sensitivity button: x is 222, 301 or 380 for 3, 4 or
                    // 5.
                    canvas.drawBitmap(ghost, null,
                    		ZoomRect(301+(sensitivity-4)*79, 33, 
                    		301+(sensitivity-4)*79 + 21, 54 ) , m_paint);
                    	
                     // The bar is twice the level, capped at 353 rows. Red rises by 1.45 per row
                     // until it reaches 255, then green falls; at row 200 red is 255 and green is
                     // 220.
                     int lim = mCalculateGhost.getSeldb( 1) * 2;
                    if (lim > 353) lim = 353;
                    for(int i=0;i<lim;i++)  {
                    	int rrr,ggg;
                    	               	
                       	rrr = ( int) (i*1.45);
                       	ggg = 255;
                    	if (rrr > 255)  {
                    		ggg = 255- (rrr -255);
                    		rrr = 255;
                    	}
                    	
                    	// Rows that are multiples of 10 are skipped, leaving gaps between
                    	// segments.
                    	if (i/10 * 10 != i  )  { // 10단위간격으로
                        	m_paint.setARGB(255, rrr, ggg, 0);
                        	canvas.drawLine(ZoomInt(429), ZoomInt(436-i), ZoomInt(429+28), ZoomInt(436-i), m_paint);
                    	}
                    }
                    
                    m_paint.setColor(Color.BLACK);
                    int i;
                    // At slot 0 countdbid is not rewritten, so it keeps the previous cycle's
                    // difference.
                    countdb[m_tim215] = mCalculateGhost.getCountdb();
                    if (m_tim215 >= 1)   countdbid[m_tim215] = countdb[m_tim215] - countdb[m_tim215-1];
                    MakeCreateGhost();   // 유령확인
                    
                    m_paint.setColor(Color.GREEN);    
                    m_paint.setAlpha(255);
                    // 215 segments, each 2 units wide, starting at x 23; values are halved and
                    // clamped to ±78 around y 531.
                    for (i = 0; i < 215; i++) {
                    	int sget,eget;
                    	sget = mCalculateGhost.getSeldepsdb(0, i) / 2;
                    	eget=  mCalculateGhost.getSeldepsdb(0, i+1)/2;
 
                    	if (sget > 78)    sget =78;
                    	if (sget < -78)    sget =-78;
                    	if (eget > 78)    eget =78;
                    	if (eget < -78)    eget =-78;
                    	
                        canvas.drawLine(
                        		ZoomInt(i*2+23),
                            	ZoomInt(531- sget + 0), ZoomInt(i*2+25), ZoomInt(531 -eget + 0), m_paint);
                        
                    }

                    // Each count draws a bar 2×count+1 tall centred near y 662; counts of 22 or
                    // more draw a fixed bar from 640 to 684.
                    for (i=0;i<216;i++) {  // 비정상 파장
                    	if (countdb[i] >= 22)
                    		 canvas.drawLine(
                              		ZoomInt(i*2+23),
                                  	ZoomInt(626+14), ZoomInt(i*2+23), ZoomInt(626+ 58), m_paint);
                    	else
                        canvas.drawLine(
                        		ZoomInt(i*2+23),
                            	ZoomInt(626+36- countdb[i]), ZoomInt(i*2+23), ZoomInt(626+36+ countdb[i]+1), m_paint);
                    }
                            
                    mHolder.unlockCanvasAndPost(canvas);
                }
                try {
                    Thread.sleep(DELAY);
                } catch (Exception e) {
                }
            }
        }

            
    }

    /**
     * The cast truncates toward zero, so 1.5 × 7 gives 10.
     */
    int ZoomInt(int m_z) {
    	return (int)(zoomz*m_z);
    }
    Rect ZoomRect(int m_l,int m_t,int m_r,int m_b) {
    	return  new Rect(ZoomInt(m_l) , ZoomInt(m_t) , ZoomInt(m_r) , ZoomInt(m_b));
    }
    
}
