package rhpa.searchghost;

/**
 * Keeps a ring of 24 frames of 256 values each. nowdeps is the next slot to overwrite, so right
 * after a write it points at the oldest frame.
 */
public class CalculateGhost {
	int mindb =10000;  //최소 db
	int maxdb = 0;  //최대 db
	int vreturn = 0;
	short[][] db = null;
	int db1 = 0;
	int nowdeps =0;
	int countdb_count =0 ;
	int m_turn = 0;
	int m_fqturn = 1;

	public CalculateGhost()
	{		
		int deps=24; //몇 프레임을 누적하여 계산할것인지 정의
		db = new short[deps][256];
	}

	public void setTurn(int turn) {
		m_turn = turn;
	}

	public void setfrequency(short[] recdb)
	{
		// Stores at most one frame per turn, and repeat calls with the same turn are ignored.
		// m_fqturn starts at 1, so a first call made with turn 1 is dropped.
		if(m_fqturn != m_turn) {
			for(int i=0; i<256; i++)
			{
				db[nowdeps][i] = recdb[i];
			}
			
			mindb = db[nowdeps][0];
			maxdb = db[nowdeps][0];

			for(int i=0; i<256; i++)
			{
				if(mindb > db[nowdeps][i])
				{
					mindb = db[nowdeps][i];
				}
				if(maxdb < db[nowdeps][i])
				{
					maxdb = db[nowdeps][i];
				}
			}
			
			db1 = db[nowdeps][1];
			nowdeps++;
			
			if(nowdeps == 24)
			{
				nowdeps = 0;
			}
			m_fqturn = m_turn;
		}
	}
	
	public int getMaxdb()
	{
		return maxdb-mindb;
	}
	
	public int getSeldb(int sd)
	{
		// Scales the latest frame's value to 0..100 of that frame's min/max span. A zero span
		// returns 0 instead of dividing by zero.
		return getMaxdb()==0?0:(db[(nowdeps+23)%24][sd]-mindb)*100/getMaxdb();
	}
	
	public int getSeldepsdb(int cdeps, int sd)
	{
		int wantdeps = 0;
		if(maxdb ==0)
		{
			return 0;
		}
		else
		{
			// Counts from the oldest slot and wraps once, so cdeps 5 with nowdeps 22 reads slot 3.
			// This assumes cdeps is below 24.
			wantdeps = cdeps + nowdeps;
			if(wantdeps >= 24)
			{
				wantdeps = wantdeps - 24;
			}
			
			return db[wantdeps][sd]/100;
		}
	}

	public int getCountdb()
	{
		// 다음 값보다 크거나 같은 값의 개수를 센다
		int totaldb = 0;
		if(maxdb ==0)
			return 0;
		else
		{
				for(int i=0;i<db.length-1;i++)
				{
					if(db[nowdeps][i+1]==0) 
						continue;
					double ratio = (double)db[nowdeps][i]/db[nowdeps][i+1];
					if(1.0<=ratio)
					{
						totaldb = totaldb + 1;
					}
				}
		}

		return totaldb;
	}
}
