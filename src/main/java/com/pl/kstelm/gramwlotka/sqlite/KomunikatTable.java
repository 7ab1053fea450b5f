/*
 * Creates and migrates the komunikat message table. createTable builds the table with an index on
 * termin and seeds one welcome row. upgradeTable either rebuilds the table or adds the
 * nieodczytana flag to older schemas.
 */
package com.pl.kstelm.gramwlotka.sqlite;

import android.database.sqlite.SQLiteDatabase;

public class KomunikatTable
{
	public static void createTable( SQLiteDatabase db )
	{
		String sqlCreate = "CREATE TABLE komunikat("+
				"_id integer not null primary key autoincrement, "+
				"termin integer not null, "+
				"tytul text not null, "+
				"tresc text not null, "+
				"external_id text default null, "+
				"has_sent_ack integer default 0, "+
				"kupon_id integer default null, "+
				"nieodczytana integer default 1 );";
		
		String sqlIndex = "CREATE INDEX komunikat_termin_index ON komunikat(termin);";
		
		db.execSQL( sqlCreate );
		db.execSQL( sqlIndex );
				
		// The welcome row takes termin from the current clock and leaves the other columns at
		// their defaults, so it starts with nieodczytana = 1.
		insertWelcomeMessage( db );
	}
	
	public static void insertWelcomeMessage( SQLiteDatabase db )
	{
		String sql = "INSERT INTO komunikat (tresc, termin, tytul) VALUES ('Witamy w aplikacji Gram w Lotka!', "+System.currentTimeMillis()+", 'Powitanie')";
		db.execSQL( sql );
	}

	public static void upgradeTable( SQLiteDatabase db, int oldVersion, int newVersion )
	{		
		// A target version of 1 or lower discards every stored message, and createTable then
		// reseeds the welcome row.
		if( newVersion <= 1 )
		{
			db.execSQL( "DROP TABLE IF EXISTS komunikat" );
			
			createTable( db );
		}
		else
		{
			if( oldVersion == 1 || oldVersion == 2 || oldVersion == 3 || oldVersion == 4 )
			{
				// w wersji=5 nastąpiła zmiana tabeli komunikat
				// dodanie kolumny nieodczytana
				
				String sql = "ALTER TABLE komunikat ADD COLUMN nieodczytana integer default 1;";
				db.execSQL( sql );
				
				// Rows that existed before the column was added are marked 0, while rows inserted
				// later keep the default 1.
				sql = "UPDATE komunikat SET nieodczytana = 0;";
				db.execSQL( sql );
			}
		}		
	}
}
