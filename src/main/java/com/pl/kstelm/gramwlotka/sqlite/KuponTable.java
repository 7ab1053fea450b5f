/*
 * Creates and migrates the kupon coupon table and its kupon_gra view, which left-joins each coupon
 * to its gra row for logo and nazwa. upgradeTable either rebuilds everything when the target
 * version is 1 or lower, or replays each migration step from oldVersion onward by switch
 * fall-through and ends by recreating the view. The three repricing steps share one scheme. For
 * each coupon they count its kupon_zaklad rows, get a single-bet price from
 * DefaultGra.calculateCost, write it into each bet's zaklad_cena, and write the price times the
 * bet count into kupon_cena. Their UPDATE statements need the zaklad_cena column to exist in
 * kupon_zaklad.
 */
package com.pl.kstelm.gramwlotka.sqlite;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.SparseArray;

import com.pl.kstelm.gramwlotka.calc.DefaultGra;
import com.pl.kstelm.gramwlotka.object.Gra;
import com.pl.kstelm.gramwlotka.util.CommonVariables;

import java.math.BigDecimal;
import java.text.ParseException;

public class KuponTable
{
	/**
	 * Tag used when logging the parse failure in recalculateGra2CouponMoney.
	 */
	public static final String logTag = "KuponTable";
	
	public static void createTable( SQLiteDatabase db )
	{
		String sqlCreate = "CREATE TABLE kupon("+
				"_id integer not null primary key autoincrement, "+
				"gra_id integer not null, "+
				"ilosc_gier integer default null, "+
				"opcja_plus integer default null, "+ 
				"opcja_stawka integer default null, "+
				"termin integer not null, "+
				"termin_gra integer default null, "+ 
				"termin_gra_do integer default null, "+ 
				"ile_liczb integer default null, "+ 
				"skreslenia integer default null, "+
				"suma_kwota decimal(16,2) DEFAULT 0, "+
				"kupon_cena decimal(16,2) DEFAULT 0, "+
				"super_szansa text default null, "+
				"suma_kwota_ss decimal(16,2) DEFAULT 0 );";
		String sqlIndex = "CREATE INDEX kupon_gra_id_index ON kupon(gra_id);";
		// The view names the kupon columns one by one, so a column added later stays hidden until
		// the view is dropped and recreated; upgradeTable's default branch repeats this same text.
		String sqlView = "CREATE VIEW kupon_gra AS SELECT a._id, b.logo, b.nazwa, a.gra_id, a.ilosc_gier, a.opcja_plus, a.opcja_stawka, a.termin, a.termin_gra, a.termin_gra_do, a.ile_liczb, a.skreslenia, a.suma_kwota, a.kupon_cena, a.super_szansa, a.suma_kwota_ss FROM kupon a LEFT JOIN gra b ON (a.gra_id=b._id)";

		db.execSQL( sqlCreate );
		db.execSQL( sqlIndex );
		db.execSQL( sqlView );
	}

	public static void upgradeTable( SQLiteDatabase db, int oldVersion, int newVersion )
	{
		// A target version of 1 or lower discards every coupon and recreates the table and the
		// view empty.
		if( newVersion <= 1 )
		{
			db.execSQL( "DROP TABLE IF EXISTS kupon" );
			db.execSQL( "DROP VIEW IF EXISTS kupon_gra" );
			
			createTable( db );
		}
		else
		{
			// lastGame carries the game from recalculateCouponMoney into
			// recalculateGra4CouponMoney; it stays null when oldVersion is 12 or 13, because the
			// earlier step is skipped.
			Gra lastGame = null;
			
			// The cases have no break, so every step below the matched label runs in order. For
			// example, oldVersion 38 runs addSumaKwotaSsCol, recalculateGra2CouponMoney and the
			// view rebuild, while oldVersion 63 or above only rebuilds the view.
			switch( oldVersion )
			{
				
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
					lastGame = recalculateCouponMoney( db );
				case 12:
				
				case 13:
					recalculateGra4CouponMoney( db, lastGame );
				
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
						createAddSpecialCol( db );
				
				case 38:
				case 39:
						addSumaKwotaSsCol( db );

				case 40:
				case 41:
				case 42:
				case 43:
				case 44:
				case 45:
				case 46:
				case 47:
				case 48:
				case 49:
				case 50:
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
				case 57:
				case 58:
				case 59:
				case 60:
				case 61:
				case 62:
						recalculateGra2CouponMoney( db );
				default:
					
					// Recreating the view last lets it include super_szansa and suma_kwota_ss,
					// which the column steps above may just have added.
					String sqlDropView = "DROP VIEW IF EXISTS kupon_gra";
					String sqlRecreateView = "CREATE VIEW kupon_gra AS SELECT a._id, b.logo, b.nazwa, a.gra_id, a.ilosc_gier, a.opcja_plus, a.opcja_stawka, a.termin, a.termin_gra, a.termin_gra_do, a.ile_liczb, a.skreslenia, a.suma_kwota, a.kupon_cena, a.super_szansa, a.suma_kwota_ss FROM kupon a LEFT JOIN gra b ON (a.gra_id=b._id)";

					db.execSQL( sqlDropView );
					db.execSQL( sqlRecreateView );					
			}
		}
	}
	
	// wersja 12
	// zwraca ostatnia przeliczona gre albo null
	private static Gra recalculateCouponMoney( final SQLiteDatabase db )
	{
		// Adding kupon_cena first lets the UPDATE statements below succeed on schemas that lack
		// the column; a table made by createTable already has it, so the ALTER fails there and the
		// error is ignored.
		String sql = "ALTER TABLE kupon ADD COLUMN kupon_cena decimal(16,2) DEFAULT 0;";
		
		try
		{
			db.execSQL( sql );
		}
		catch( SQLException e )
		{
			// kolumna juz istnieje
		}
		
		// All gra rows are loaded keyed by _id, so finding each coupon's game is a lookup rather
		// than a query per coupon.
		SparseArray<Gra> games = new SparseArray<Gra>();
		
		Cursor cursorGra = null;
		
		try
		{
			sql = "SELECT * FROM gra";
			cursorGra = db.rawQuery( sql, null );
			
			if( cursorGra != null )
			{
				
				for( boolean moveToNext = cursorGra.moveToFirst(); moveToNext; moveToNext = cursorGra.moveToNext() )
				{
					Gra game = new Gra( cursorGra );
					
					games.put( cursorGra.getInt( cursorGra.getColumnIndex( "_id" ) ), game );
				}
			}
		}
		finally
		{
			if( cursorGra != null && !cursorGra.isClosed() )
			{
				cursorGra.close();
			}
		}
		
		Gra gra = null;
		
		// With no gra rows, nothing is repriced and null is returned.
		if( games.size() > 0 )
		{			
			Cursor cursorZaklady = null;
			
			try
			{
				// The LEFT JOIN keeps coupons that have no bets; COUNT(z._id) is then 0, so their
				// kupon_cena becomes 0. Positions 0 to 6 are read by index below, so the select
				// order must not change.
				sql = "SELECT k.gra_id, COUNT(z._id) AS licz, k.opcja_plus, k.skreslenia, k.opcja_stawka, k.ilosc_gier, k._id FROM kupon k LEFT JOIN kupon_zaklad z ON (k._id=z.kupon_id) GROUP BY k.gra_id, k.opcja_plus, k.skreslenia, k.opcja_stawka, k.ilosc_gier, k._id";
				
				cursorZaklady = db.rawQuery( sql, null );
				
				if( cursorZaklady != null )
				{
					for( boolean moveToNext = cursorZaklady.moveToFirst(); moveToNext; moveToNext = cursorZaklady.moveToNext() )
					{
						Gra found = games.get( cursorZaklady.getInt( 0 ) );
						
						// A coupon whose gra_id has no gra row is left unpriced.
						if( found == null )
						{
							continue;
						}
						
						// gra ends as the game of the last coupon priced, which is what the method
						// returns.
						gra = found;
						
						int ileSkreslen = 0;
						
						// For system games, only the skreslenia beyond typesCount are passed on: 8
						// marked with typesCount 6 gives 2, and 6 or fewer gives 0.
						if( gra.system == 1 )
						{
							if( cursorZaklady.getInt( 3 ) > gra.typesCount )
							{
								ileSkreslen = cursorZaklady.getInt( 3 ) - gra.typesCount;
							}
						}
						
						BigDecimal price = DefaultGra.calculateCost( gra, 1, cursorZaklady.getInt( 2 ) == 1, ileSkreslen, cursorZaklady.getInt( 4 ), cursorZaklady.getInt( 5 ), "" );
						
						// iloscGier holds COUNT(z._id), the number of bets; the ilosc_gier column
						// reaches calculateCost from position 5 instead.
						int iloscGier = cursorZaklady.getInt( 1 );
						
						sql = "UPDATE kupon_zaklad SET zaklad_cena = "+price.doubleValue()+" WHERE kupon_id = "+cursorZaklady.getInt( 6 )+";";
						db.execSQL( sql );
						
						// kupon_cena is the single-bet price times the bet count: a price of 3.00
						// with 4 bets stores 12.0. Both prices are written as doubles built into
						// the SQL text.
						sql = "UPDATE kupon SET kupon_cena = "+price.multiply( BigDecimal.valueOf( ((long)iloscGier) ) ).doubleValue()+" WHERE _id = "+cursorZaklady.getInt( 6 )+";";
						db.execSQL( sql );
					}
				}
			}
			finally
			{
				if( cursorZaklady != null && !cursorZaklady.isClosed() )
				{
					cursorZaklady.close();
				}
			}
		}
		
		return gra;
	}
	
	// wersja 14
	private static void recalculateGra4CouponMoney( final SQLiteDatabase db, final Gra lastGame )
	{
		// akcja aktualizująca cene kuponu dla gry o _id = 4
		
		String sql =
				"SELECT * "+
						"FROM gra "+
						"WHERE _id = 4";
		
		Cursor cursorGra = null;
		// bez gry o _id = 4 zostaje gra przekazana z poprzedniego kroku
		Gra game = lastGame;
		
		try
		{
			cursorGra = db.rawQuery( sql, null );
			
			// When no gra row has _id 4, game keeps lastGame, which may belong to another game or
			// be null; a null game skips the repricing.
			if( cursorGra != null && cursorGra.moveToNext() )
			{
				game = new Gra( cursorGra );
			}
		}
		finally
		{
			if( cursorGra != null && !cursorGra.isClosed() )
			{
				cursorGra.close();
			}
		}
		
		if( game != null )
		{			
			Cursor cursorZaklady = null;
			
			try
			{
				// This is the same query as the full repricing, restricted to coupons with gra_id
				// 4, so only those coupons' prices change.
				sql = "SELECT k.gra_id, COUNT(z._id) AS licz, k.opcja_plus, k.skreslenia, k.opcja_stawka, k.ilosc_gier, k._id FROM kupon k LEFT JOIN kupon_zaklad z ON (k._id=z.kupon_id) WHERE k.gra_id = 4 GROUP BY k.gra_id, k.opcja_plus, k.skreslenia, k.opcja_stawka, k.ilosc_gier, k._id";
				
				cursorZaklady = db.rawQuery( sql, null );
				
				if( cursorZaklady != null )
				{
					for( boolean moveToNext = cursorZaklady.moveToFirst(); moveToNext; moveToNext = cursorZaklady.moveToNext() )
					{																
						int ileSkreslen = 0;
						
						if( game.system == 1 )
						{
							if( cursorZaklady.getInt( 3 ) > game.typesCount )
							{
								ileSkreslen = cursorZaklady.getInt( 3 ) - game.typesCount;
							}
						}
						
						BigDecimal price = DefaultGra.calculateCost( game, 1, cursorZaklady.getInt( 2 ) == 1, ileSkreslen, cursorZaklady.getInt( 4 ), cursorZaklady.getInt( 5 ), "" );
						
						int iloscGier = cursorZaklady.getInt( 1 );
						
						sql = "UPDATE kupon_zaklad SET zaklad_cena = "+price.doubleValue()+" WHERE kupon_id = "+cursorZaklady.getInt( 6 )+";";
						db.execSQL( sql );
						
						sql = "UPDATE kupon SET kupon_cena = "+price.multiply( BigDecimal.valueOf( ((long)iloscGier) ) ).doubleValue()+" WHERE _id = "+cursorZaklady.getInt( 6 )+";";
						db.execSQL( sql );
					}
				}
			}
			finally
			{
				if( cursorZaklady != null && !cursorZaklady.isClosed() )
				{
					cursorZaklady.close();
				}
			}
		}
	}
	
	// wersja 38
	private static void createAddSpecialCol( final SQLiteDatabase db )
	{
		try
		{
			// createTable already defines this column, so on such tables the ALTER fails and the
			// step is a no-op.
			db.execSQL( "ALTER TABLE kupon ADD COLUMN super_szansa text default null" );
		}
		catch( SQLiteException e )
		{
			// kolumna juz istnieje
		}
	}
	
	// wersja 40
	private static void addSumaKwotaSsCol( final SQLiteDatabase db )
	{
		try
		{
			// Like super_szansa, this column is already present on tables made by createTable, so
			// the ALTER can fail without harm.
			db.execSQL( "ALTER TABLE kupon ADD COLUMN suma_kwota_ss decimal(16,2) DEFAULT 0" );
		}
		catch( SQLiteException e )
		{
			// kolumna juz istnieje
		}
	}
	
	// wersja 63
	private static void recalculateGra2CouponMoney( final SQLiteDatabase db )
	{
		Cursor cursorGra = null;
		try
		{
			String sql1 = "SELECT * FROM gra WHERE _id = 2";									
			
			cursorGra = db.rawQuery( sql1, null );

			Gra gra = null;
			
			if( cursorGra != null && cursorGra.moveToFirst() )
			{
				gra = new Gra( cursorGra );
				
				// couponPrice is overridden only on this in-memory Gra before pricing; the gra
				// table row itself is not changed here.
				gra.couponPrice = 150;
			}
			
			// The game cursor is closed as soon as it has been read; the outer finally checks
			// isClosed, so it is not closed twice.
			if( cursorGra != null && !cursorGra.isClosed() )
			{
				cursorGra.close();
			}
								
			if( gra != null )
			{					
				Cursor cursorZaklady = null;
				
				try
				{
					// Only coupons of this game whose termin_gra is at or after the cutoff are
					// selected; the cutoff comes from parsing the text with
					// CommonVariables.dateFormat on each call.
					String sql = "SELECT k.gra_id, COUNT(z._id) AS licz, k.opcja_plus, k.skreslenia, k.opcja_stawka, k.ilosc_gier, k._id FROM kupon k LEFT JOIN kupon_zaklad z ON (k._id=z.kupon_id) WHERE gra_id = "+gra.id+" AND termin_gra >= "+CommonVariables.dateFormat.parse( "2019-06-01" ).getTime()+" GROUP BY k.gra_id, k.opcja_plus, k.skreslenia, k.opcja_stawka, k.ilosc_gier, k._id";
					
					cursorZaklady = db.rawQuery( sql, null );
					
					// Every coupon of the game from the cutoff on is repriced.
					for( boolean moveToNext = cursorZaklady != null && cursorZaklady.moveToFirst(); moveToNext; moveToNext = cursorZaklady.moveToNext() )
					{							
						int ileSkreslen = 0;
						
						if( gra.system == 1 )
						{
							if( cursorZaklady.getInt( 3 ) > gra.typesCount )
							{
								ileSkreslen = cursorZaklady.getInt( 3 ) - gra.typesCount;
							}
						}
						
						BigDecimal price = DefaultGra.calculateCost( gra, 1, cursorZaklady.getInt( 2 ) == 1, ileSkreslen, cursorZaklady.getInt( 4 ), cursorZaklady.getInt( 5 ), "" );
						
						int iloscGier = cursorZaklady.getInt( 1 );
						
						sql = "UPDATE kupon_zaklad SET zaklad_cena = "+price.doubleValue()+" WHERE kupon_id = "+cursorZaklady.getInt( 6 )+";";
						db.execSQL( sql );
						
						sql = "UPDATE kupon SET kupon_cena = "+price.multiply( BigDecimal.valueOf( ((long)iloscGier) ) ).doubleValue()+" WHERE _id = "+cursorZaklady.getInt( 6 )+";";
						db.execSQL( sql );
					}
				}
				catch( ParseException e )
				{
					// If the cutoff cannot be parsed, the error is logged, no coupon is repriced,
					// and the upgrade goes on to rebuild the view.
					Log.e( logTag, e.getLocalizedMessage() );
				}
				finally
				{
					if( cursorZaklady != null && !cursorZaklady.isClosed() )
					{
						cursorZaklady.close();
					}
				}						
			}
		}
		finally
		{
			if( cursorGra != null && !cursorGra.isClosed() )
			{
				cursorGra.close();
			}
		}
	}
}
