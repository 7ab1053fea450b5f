/*
 * Creates and migrates the kupon_zaklad table, which holds the bets of each coupon linked by
 * kupon_id, and the kupon_zaklad_gra view that adds each bet's coupon fields. upgradeTable
 * rebuilds both when the target version is 1 or lower. Otherwise it adds missing columns by switch
 * fall-through and then recreates the view.
 */
package com.pl.kstelm.gramwlotka.sqlite;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class KuponZakladTable
{
	public static void createTable( SQLiteDatabase db )
	{
		String sqlCreate = "CREATE TABLE kupon_zaklad("+
				"_id integer not null primary key autoincrement, "+
				"kupon_id integer not null CONSTRAINT fk_kupon_id REFERENCES kupon(_id) ON DELETE CASCADE, "+
				"wartosc text default null, "+
				"wartosc_special text default null, "+
				"suma_kwota decimal(16,2) DEFAULT 0, "+
				"zaklad_cena decimal(16,2) DEFAULT 0 );";
		String sqlIndex = "CREATE INDEX kupon_zaklad_kupon_id_index ON kupon_zaklad(kupon_id);";
		String sqlView = "CREATE VIEW kupon_zaklad_gra AS SELECT a._id, b.gra_id, b.termin_gra, b.termin_gra_do, b.opcja_plus, b.opcja_stawka, b.ile_liczb, a.kupon_id, a.wartosc, a.wartosc_special, a.suma_kwota, a.zaklad_cena FROM kupon_zaklad a LEFT JOIN kupon b ON (a.kupon_id=b._id)";

		db.execSQL( sqlCreate );
		db.execSQL( sqlIndex );
		db.execSQL( sqlView );
	}
	
	public static void upgradeTable( SQLiteDatabase db, int oldVersion, int newVersion )
	{
		if( newVersion <= 1 )
		{
			db.execSQL( "DROP TABLE IF EXISTS kupon_zaklad" );
			db.execSQL( "DROP VIEW IF EXISTS kupon_zaklad_gra" );
			
			createTable( db );
		}
		else
		{
			// With no breaks, oldVersion 1 to 3 adds wartosc_special and then zaklad_cena, 4 to 11
			// adds only zaklad_cena, and any other version adds neither.
			switch( oldVersion )
			{
				case 1:
				case 2:
				case 3:					
					String sql = "ALTER TABLE kupon_zaklad ADD COLUMN wartosc_special text null;";
					db.execSQL( sql );
				
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
					
					String sqlBase;
					
					// wersja 12					
					sqlBase = "ALTER TABLE kupon_zaklad ADD COLUMN zaklad_cena decimal(16,2) DEFAULT 0;";
					
					try
					{
						db.execSQL( sqlBase );
					}
					catch( SQLException e )
					{
						// kolumna juz istnieje, wiec nic nie rob
					}
			}
			
			// The view is rebuilt on every upgrade, so its explicit column list picks up
			// wartosc_special and zaklad_cena once they exist.
			String sqlDropView = "DROP VIEW IF EXISTS kupon_zaklad_gra";
			String sqlRecreateView = "CREATE VIEW kupon_zaklad_gra AS SELECT a._id, b.gra_id, b.termin_gra, b.termin_gra_do, b.opcja_plus, b.opcja_stawka, b.ile_liczb, a.kupon_id, a.wartosc, a.wartosc_special, a.suma_kwota, a.zaklad_cena FROM kupon_zaklad a LEFT JOIN kupon b ON (a.kupon_id=b._id)";

			db.execSQL( sqlDropView );
			db.execSQL( sqlRecreateView );
		}
	}
}
