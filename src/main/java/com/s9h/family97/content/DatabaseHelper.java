/*
 * Stores categories, channels and favorites in a local SQLite database and maps rows to and from
 * the model classes. Most public methods open the database, run one insert, query or delete, and
 * then close it. The read methods fetch every column and read the cursor by position, so the
 * column order in the CREATE TABLE statements must match the indexes used when copying fields.
 * Most methods catch exceptions, log them, and return -1 or whatever list was built so far.
 */
package com.s9h.family97.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.s9h.family97.content.model.Category;
import com.s9h.family97.content.model.Channel;
import com.s9h.family97.content.model.Favorite;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        // Opens the database file "sys_db" at schema version 1; onCreate runs only when that file
        // does not exist yet.
        super(context, "sys_db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String SQL_CHANNEL,SQL_CATEGORY,SQL_FAVORITE;

        // CHANNEL has no primary key, so inserting the same ID twice stores two rows. Column
        // positions 0 to 7 are the indexes read in getAllChannels and getChannelsByCategory.
        SQL_CHANNEL = "CREATE TABLE CHANNEL(ID INTEGER, TITLE TEXT, IMAGE TEXT, CATEGORY_ID INTEGER, STREAM_URL TEXT, " +
                "STATUS INTEGER, VIEW_ORDER INTEGER, FAVORITE INTEGER " + ")";

        // ID is the primary key, so inserting a category whose id already exists is rejected, and
        // insertCategory then returns -1.
        SQL_CATEGORY = "CREATE TABLE CATEGORY(ID INTEGER PRIMARY KEY, TITLE TEXT, IMAGE TEXT, PARENT INTEGER, " +
                "STATUS INTEGER, CHANNELS_COUNT INTEGER, VIEW_ORDER INTEGER " + ")";

        // ID is generated by SQLite, so insertFavorite leaves it out. ITEM_ID and ITEM_TYPE are
        // not unique, so the same item can be saved more than once.
        SQL_FAVORITE = "CREATE TABLE FAVORITE(ID INTEGER PRIMARY KEY AUTOINCREMENT, ITEM_ID INTEGER, " +
                "TITLE TEXT, IMAGE TEXT, ITEM_TYPE INTEGER, STREAM_URL TEXT " + ")";

        sqLiteDatabase.execSQL(SQL_CHANNEL);
        sqLiteDatabase.execSQL(SQL_CATEGORY);
        sqLiteDatabase.execSQL(SQL_FAVORITE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    public long insertCategory(Category category) {
        // Stays -1 if the insert is rejected or if an exception is thrown before the insert
        // finishes; otherwise it holds the new row id.
        long result = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();

            cv.put("ID", category.id);
            cv.put("TITLE", category.title);
            cv.put("IMAGE", category.image);
            cv.put("PARENT", category.parent);
            cv.put("STATUS", category.status);
            cv.put("CHANNELS_COUNT", category.channelsCount);
            cv.put("VIEW_ORDER", category.viewOrder);

            result = db.insert("CATEGORY", null, cv);
            db.close();
        } catch (Exception e) {
            Log.e("Insert Category Error", "" + e.getMessage());
        }
        return result;
    }

    public List<Category> getCategories() {
        List<Category> categories = new ArrayList<Category>();
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            // Null columns select every column in table order, so index 0 is ID and index 6 is
            // VIEW_ORDER.
            Cursor c = db.query("CATEGORY", null, null, null, null, null, null);
            Log.e("CATSiz", "" + c.getCount());
            // Without this check an empty table would reach getInt on a cursor with no current
            // row.
            if (c.getCount() != 0) {
                c.moveToFirst();
                do {
                    Category category = new Category();

                    category.id = c.getInt(0);
                    category.title = c.getString(1);
                    category.image = c.getString(2);
                    category.parent = c.getInt(3);
                    category.status = c.getInt(4);
                    category.channelsCount = c.getInt(5);
                    category.viewOrder = c.getInt(6);

                    categories.add(category);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            Log.e("Get Categories Error", "" + e.getMessage());
        } finally {
            db.close();
        }

        return categories;
    }

    public int deleteAllCategories() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row; the return value is the number of rows removed.
        return db.delete("CATEGORY", null, null);
    }

    public void insertChannels(List<Channel> list) {
        insertChannelChunk(list);
    }

    /**
     * Wrapping all inserts in one transaction commits them together, which is much faster than one
     * commit per row. A rejected row makes insert return -1 without throwing, so the remaining
     * rows are still committed.
     */
    private void insertChannelChunk(List<Channel> list) {
        Log.e("INSERT CHUNK", "Size: " + list.size());

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        Channel channel;

        for (int i = 0; i < list.size(); i++) {
            channel = list.get(i);
            ContentValues cv = new ContentValues();

            cv.put("ID", channel.id);
            cv.put("TITLE", channel.title);
            cv.put("IMAGE", channel.image);
            cv.put("CATEGORY_ID", channel.categoryId);
            cv.put("STREAM_URL", channel.streamUrl);
            cv.put("STATUS", channel.status);
            cv.put("VIEW_ORDER", channel.viewOrder);
            // Booleans are stored as 1 or 0 because SQLite has no boolean type.
            cv.put("FAVORITE", channel.favorite ? 1 : 0);

            db.insert("CHANNEL", null, cv);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        Log.e("INSERT CHUNK", "End");

    }

    public int deleteAllChannels() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("CHANNEL", null, null);
    }

    public List<Channel> getAllChannels() {
        List<Channel> channels = new ArrayList<Channel>();
        SQLiteDatabase db = this.getReadableDatabase();

        try {
            Cursor c = db.query("CHANNEL",null,null, null,null,null,null);
            if(c.getCount()!=0){
                c.moveToFirst();
                do {
                    Channel channel = new Channel();

                    channel.id = c.getInt(0);
                    channel.title = c.getString(1);
                    channel.image = c.getString(2);
                    channel.categoryId = c.getInt(3);
                    channel.streamUrl = c.getString(4);
                    channel.status = c.getInt(5);
                    channel.viewOrder = c.getInt(6);
                    // Only a stored 1 reads as true; 0 or any other value reads as false.
                    channel.favorite = c.getInt(7)==1;

                    channels.add(channel);
                }while (c.moveToNext());
            }
            c.close();
        }catch (Exception e){
            Log.e("Get Channels Error", ""+e.getMessage());
        }finally {
            db.close();
        }

        return channels;
    }

    public List<Channel> getChannelsByCategory(int categoryId) {
        List<Channel> channels = new ArrayList<Channel>();
        SQLiteDatabase db = this.getReadableDatabase();

        try {
            // The id is bound as text, and SQLite converts it to a number to compare it against
            // the INTEGER column. For example, "5" matches rows whose CATEGORY_ID is 5.
            Cursor c = db.query("CHANNEL",null,"CATEGORY_ID=?",
                    new String[]{""+categoryId}, null,null,null);
            if(c.getCount()!=0){
                c.moveToFirst();
                do {
                    Channel channel = new Channel();

                    channel.id = c.getInt(0);
                    channel.title = c.getString(1);
                    channel.image = c.getString(2);
                    channel.categoryId = c.getInt(3);
                    channel.streamUrl = c.getString(4);
                    channel.status = c.getInt(5);
                    channel.viewOrder = c.getInt(6);
                    channel.favorite = c.getInt(7)==1;

                    channels.add(channel);
                }while (c.moveToNext());
            }
            c.close();
        }catch (Exception e){
            Log.e("Get Channels Error", ""+e.getMessage());
        }finally {
            db.close();
        }

        return channels;
    }

    /**
     * Returns the generated FAVORITE.ID, or -1 if the insert fails.
     */
    public long insertFavorite(Favorite fav) {
        SQLiteDatabase db = this.getWritableDatabase();
        long result = -1;
        try {
            ContentValues cv = new ContentValues();

            cv.put("ITEM_ID", fav.itemId);
            cv.put("TITLE", fav.title);
            cv.put("IMAGE", fav.image);
            cv.put("ITEM_TYPE", fav.itemType);
            cv.put("STREAM_URL", fav.streamUrl);

            result = db.insert("FAVORITE", null, cv);
        } catch (Exception e) {
            Log.e("Insert Favorite Error", "" + e.getMessage());
        }finally {
            db.close();
        }

        return result;
    }

    public List<Favorite> getFavorites(int type) {
        List<Favorite> favorites = new ArrayList<Favorite>();
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            // Returns only favorites of the given type. Rows come back in no particular order
            // because no ORDER BY is given.
            Cursor c = db.query("FAVORITE", null, "ITEM_TYPE=?",
                    new String[]{""+type}, null, null, null);
            if(c.getCount()!=0){
                c.moveToFirst();

                do{
                    Favorite favorite = new Favorite();

                    favorite.id = c.getInt(0);
                    favorite.itemId = c.getInt(1);
                    favorite.title = c.getString(2);
                    favorite.image = c.getString(3);
                    favorite.itemType = c.getInt(4);
                    favorite.streamUrl = c.getString(5);

                    favorites.add(favorite);
                }while (c.moveToNext());
            }
            c.close();
        }catch (Exception e){
            Log.e("Get Favorites Error", "" + e.getMessage());
        }finally {
            db.close();
        }

        return favorites;
    }

    /**
     * The id here is matched against ITEM_ID, not the FAVORITE.ID row key. All matching rows are
     * deleted, so the count can be above 1 when duplicates were saved.
     */
    public int removeFavorite(int id, int itemType){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("FAVORITE", "ITEM_ID=? AND ITEM_TYPE=?",
                new String[]{ ""+id, ""+itemType });
    }

    /**
     * Returns true when at least one row has this item id and type. It only counts the matching
     * rows and reads no column values.
     */
    public boolean isFavorite(int itemId, int itemType){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query("FAVORITE", null, "ITEM_ID=? AND ITEM_TYPE=?",
                new String[]{""+itemId, ""+itemType}, null, null, null );
        int count = c.getCount();
        c.close();
        db.close();
        if(count!=0){
            return true;
        }else {
            return false;
        }
    }
}
