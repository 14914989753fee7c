/*
 * Stores chat messages for each user and job invite in a local SQLite table and reads them back as
 * MessageItem objects. The constructor opens the database through MessageDatabaseHelper, which
 * owns the schema, and every add, delete and read then runs on that one handle. Adds build INSERT
 * text, with quotes escaped by safeValue, and fetch the new row's id with last_insert_rowid().
 * Reads pass their values as bound query arguments. Every MessageItem parses its time text with
 * the pattern MM/dd/yyyy HH:mm:ss in its constructor, so stored times are written in that form.
 */
package com.uu163.utourist.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.valrivio.common.utils.DateUtil;
import com.uu163.utourist.user.LoginActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class MessageDatabase {

    /**
     * One message in memory. Only the columns named in the INSERT statements round-trip through
     * the table; seconds, failure, picture and audioData are not written by the inserts here.
     */
    public static class MessageItem{
        /**
         * One Calendar for all items; each constructor sets it to the parsed time just before
         * comparing it with today.
         */
        static Calendar cal = Calendar.getInstance();
        public int id = 0;                                          //本地数据库产生的自增长ID
        public int msgId = 0;                                       //服务器返回的消息序号
        public long belongId = 0;                                       //本消息属于哪个用户
        public int inviteId = 0;                                    //本消息属于哪个工作招募
        public int direction = MessageDatabase.Direction_From;      //本消息的进出方向
        public String time = "";                              //本消息收发的时间戳
        public int peerId = 0;                                      //对方用户的ID
        public String nickName = "";                          //对方用户的昵称
        public String avatar = "";                            //对方用户的头像
        public int type = Type_Text;                                //本消息的类型
        public String content = "";                           //本消息的内容, 可能时内容本身, 也可能时存放内容的文件路径
        public int seconds = 0;                                     //本消息如果时Media，此项表示时长（秒）
        public String duration = "";
        public boolean failure = false;							//本消息在发送的过程中是否失败
        public Bitmap picture = null;                               //如果本消息时图片，则此项存放图片内容的Bitmap对象, 不持久化。
        public byte[] audioData = null;                             //如果本消息时音频文件，则此项存放音频文件内容的二进制数据。
        /**
         * 构造一条消息, 时间按当天与否格式化显示。
         */
        public MessageItem(int _id, int _msgId, long _belong, int _invite, int _direction, String _time, int _peer, String _nick, String _avatar, int _type, String _content, String _duration){
            id = _id;
            msgId = _msgId;
            belongId = _belong;
            inviteId = _invite;
            direction = _direction;
            // The raw time is not kept, so time on an item is display text only. For 14:07:09 on
            // today's date it becomes "今天 14:07"; any other day shows year-month-day plus hours
            // and minutes.
            Date date = DateUtil.toDate(_time, "MM/dd/yyyy HH:mm:ss");
            cal.setTime(date);
            if(DateUtil.isSameDay(cal, Calendar.getInstance())){
                time = "今天 " + DateUtil.formatDate(date, "HH:mm");
            }else{
                time = DateUtil.formatDate(date, "yyyy-MM-dd HH:mm");
            }
            peerId = _peer;
            nickName = _nick;
            avatar = _avatar;
            type = _type;
            content = _content;
            duration = _duration;
        }
    }

    /**
     * Server messages are stored as Direction_From, with peerId taken from the sender's fromId.
     */
    public static final int Direction_From = 0;
    public static final int Direction_To = 1;

    /**
     * Values of the msgType column. Type_System is also the fallback for any server msgType other
     * than Text, Media or Picture.
     */
    public static final int Type_System = 0;
    public static final int Type_Text = 1;
    public static final int Type_Media = 2;
    public static final int Type_Picture = 3;

    /**
     * The single handle used by every method; no method here closes it.
     */
    private SQLiteDatabase mDatabase = null;

    /**
     * 打开消息数据库。
     * @param context
     */
    public MessageDatabase(Context context){
        // Opening through the helper creates the tables on first use and rebuilds them when the
        // stored schema version is older than the helper's.
        MessageDatabaseHelper msg_helper = new MessageDatabaseHelper(context, "message.db");
        mDatabase = msg_helper.getReadableDatabase();
    }

    /**
     * SQL语句中，如果字段内容本身包含单引号，需要对其做一下转义。
     * @param val
     */
    private String safeValue(String val){
        // 单引号'，转义为两个连续的单引号''
        return val.replace("'", "''");
    }

    /**
     * 添加一条消息, 并回填本地自增ID。
     */
    public MessageItem addMessage(MessageItem message){
        // Fills message.id in place and returns the same object, or null on failure. message.time
        // is display text by now, so the time stored is now's, in the form the reads parse. avatar
        // passes through String.valueOf, so null is stored as the text "null". A null nickName,
        // content or duration throws here, before the try, and reaches the caller.
        String strSQL = "INSERT INTO messages (msgId, belong, inviteId, direction, " +
                "time, peerId, nickName, avatar, msgType, msgContent, duration) VALUES ";
        // Values follow the column list above. Numbers go in bare; text is single-quoted after
        // safeValue doubles any quote, so a nickname it's becomes 'it''s'.
        strSQL += "("
                + message.msgId + ", "
                + message.belongId + ", "
                + message.inviteId + ", "
                + message.direction + ", "
                + "'" + DateUtil.formatDateLong(new Date()) + "', "
                + message.peerId + ", "
                + "'" + safeValue(message.nickName) + "', "
                + "'" + safeValue(String.valueOf(message.avatar)) + "', "
                + message.type + ", "
                + "'" + safeValue(message.content) + "', "
                + "'" + safeValue(message.duration) + "')";

        try {
            mDatabase.execSQL(strSQL);

            //从刚刚插入的那行, 获取内部自增字段的值
            Cursor cur = mDatabase.rawQuery("select last_insert_rowid() from messages", null);
            // last_insert_rowid() is the rowid of the latest insert on this connection. Selecting
            // it from messages yields one copy per table row, and the first copy is read. Because
            // a row was just inserted, there is at least one copy.
            if(!cur.moveToFirst()){
                cur.close();
                return null;
            }

            // id is declared integer primary key autoincrement, so it is the rowid and this value
            // is the new row's id.
            message.id = cur.getInt(0);
            cur.close();
        }catch(Exception expt){
            expt.printStackTrace();
            message = null;
        }

        return message;
    }

    /**
     * 添加一条消息到数据库中去，用于服务器消息的写入
     */
    public MessageItem addMessage(JSONObject json){
        // Every key read below is required. A missing or mistyped key makes its getter throw, and
        // the method returns null without inserting.
        try {
            // Messages are filed under whatever id LoginActivity.getUserId_2() returns at the
            // moment of the call.
            long belong = LoginActivity.getUserId_2();
            int msgId = json.getInt("msgId");                       //消息编号
            int inviteId = json.getInt("inviteId");                 //招募ID
            String time = json.getString("time");             //收发时间
            int peerId = json.getInt("fromId");                     //对方ID
            String nickName = json.getString("fromNick");     //对方昵称
            String avatar = json.getString("fromAvatar");     //对方头像
            String typeName = json.getString("msgType");
            // msgType is matched case-insensitively, so "picture" gives Type_Picture; any other
            // name stays Type_System.
            int type = Type_System;
            if(typeName.equalsIgnoreCase("Text")){
                type = Type_Text;
            }
            else if(typeName.equalsIgnoreCase("Media")){
                type = Type_Media;
            }
            else if(typeName.equalsIgnoreCase("Picture")){
                type = Type_Picture;
            }
            String content = json.getString("msgContent");    //消息内容
            // msgLength is kept as text in the duration column.
            String duration = json.getString("msgLength");
            // Server messages are always stored as incoming.
            return addMessage(msgId, belong, Direction_From, inviteId, time, peerId, nickName, avatar, type, content, duration);
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 添加一条聊天消息到数据表中，自动生成及分配各种ID。
     */
    public MessageItem addMessage(int msgId, long belong, int direction, int inviteId, String time, int peerId, String nickName, String avatar, int type, String content, String duration){
        // time is stored as given, so a null becomes the text "null". The same value goes to the
        // MessageItem constructor, which reformats it for display.
        String strSQL = "INSERT INTO messages (msgId, belong, inviteId, direction, " +
                "time, peerId, nickName, avatar, msgType, msgContent, duration) VALUES ";
        strSQL += "("
                + msgId + ", "
                + belong + ", "
                + inviteId + ", "
                + direction + ", "
                + "'" + safeValue(String.valueOf(time)) + "', "
                + peerId + ", "
                + "'" + safeValue(nickName) + "', "
                + "'" + safeValue(String.valueOf(avatar)) + "', "
                + type + ", "
                + "'" + safeValue(content) + "', "
                 + "'" + safeValue(duration) + "')";

        MessageItem message;
        try {
            mDatabase.execSQL(strSQL);

            //从刚刚插入的那行, 获取内部自增字段的值
            Cursor cur = mDatabase.rawQuery("select last_insert_rowid() from messages", null);
            if(!cur.moveToFirst()){
                cur.close();
                return null;
            }

            // The item is built from the arguments, not reread from the row. If the constructor
            // throws, the catch below returns null after the row has already been written.
            message = new MessageItem(cur.getInt(0), msgId, belong, inviteId, direction, time, peerId, nickName, avatar, type, content, duration);
            cur.close();
        }catch(Exception expt){
            expt.printStackTrace();
            message = null;
        }

        return message;
    }

    /**
     * 将一个招募的所有聊天信息删除..
     * @param belong
     * @param inviteId
     */
    public void removeInvite(long belong, int inviteId){
        // Deletes only this user's rows for the invite; both ids are numbers, so no quoting is
        // needed. A failure is only logged, and the caller cannot tell whether rows went.
        String strSQL = "DELETE from messages WHERE inviteId = " + inviteId + " AND belong = " + belong;

        try {
            mDatabase.execSQL(strSQL);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public void remove(long belong){
        // Removes every message of one user across all invites.
        String strSQL = "DELETE from messages WHERE belong = " + belong;

        try {
            mDatabase.execSQL(strSQL);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 按照InviteId获取一组消息，返回消息的游标Cursor。
     * @param inviteId
     */
    public Cursor getMessage(long belong, int inviteId){
        Cursor cursor;

        try{
            // The caller owns the returned cursor and must close it; null means the query threw.
            // Rows sort by the time text, not by id, and id and msgId are not selected.
            cursor = mDatabase.query(
                    "messages",
                    new String[]{"belong", "direction", "time", "peerId", "nickName", "avatar", "msgType", "msgContent"},
                    "inviteId=? and belong=?",
                    new String[]{Integer.toString(inviteId), Long.toString(belong)},
                    null,
                    null,
                    "time");
        }catch(Exception expt){
            expt.printStackTrace();
            cursor = null;
        }

        return cursor;
    }

    /**
     * 根据招募ID, 分页读取
     * @param inviteId
     * @param pageIndex 0表示最新的头几条记录
     * @param pageCount
     * @return true表示读取成功, false表示读取出错
     */
    public boolean readMessageDesc(long belong, int inviteId, int pageIndex, int pageCount, ArrayList<MessageItem> messages){
        String strInviteId;
        String strBelongId;
        String strStart;
        String strCount;
        boolean success = true;

        try {
            strInviteId = Integer.toString(inviteId);
            strBelongId = Long.toString(belong);
            // Offset of the page in newest-first order: pageIndex 2 with pageCount 10 skips the 20
            // newest rows.
            strStart = Integer.toString(pageIndex * pageCount);        //返回的记录集第一条记录是第strStart条
            strCount = Integer.toString(pageCount);

            // ORDER BY id DESC puts the newest row first, so LIMIT offset,count cuts pages from
            // the newest end.
            Cursor cursor = mDatabase.rawQuery("select id, belong, direction, time, peerId, nickName, avatar, msgType, msgContent, msgId, duration " +
                            "from messages where inviteId = ? AND belong = ? ORDER BY id DESC limit ?,?", new String[]{strInviteId, strBelongId, strStart, strCount});

            while (cursor.moveToNext()) {
                MessageItem message = new MessageItem(
                        cursor.getInt(0),
                        cursor.getInt(9),
                        cursor.getInt(1),
                        inviteId,
                        cursor.getInt(2),
                        cursor.getString(3),
                        cursor.getInt(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getInt(7),
                        cursor.getString(8),
                        cursor.getString(10));
                // Inserting at index 0 reverses each page into oldest-first order and places it
                // ahead of items already in the list. With ids 1 to 25 and pageCount 10, page 0
                // adds 16..25; page 1 then prepends 6..15, giving 6..25 in order.
                messages.add(0, message);
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
            success = false;
        }

        // Also true for an empty page. Only an exception gives false, and items added before it
        // stay in the list.
        return success;
    }

    /**
     * 获取户用的全部消息-分页
     * @param belongId
     * @param pageIndex
     * @param pageCount
     * @param messages
     * @return true表示读到了记录, 无记录或出错时为false
     */
    public boolean readMessageDesc(long belongId, int pageIndex, int pageCount, ArrayList<MessageItem> messages){
        String strBelongId;
        String strStart;
        String strCount;

        try {
            strBelongId = Long.toString(belongId);
            strStart = Integer.toString(pageIndex * pageCount);        //返回的记录集第一条记录是第strStart条
            strCount = Integer.toString(pageCount);

            Cursor cursor = mDatabase.rawQuery("select id, belong, direction, time, peerId, nickName, avatar, msgType, msgContent, msgId, inviteId, duration " +
                            "from messages where belong = ? ORDER BY id DESC limit ?,?",
                    new String[]{strBelongId, strStart, strCount});
            // An empty page returns false here, the same as an error.
            if(cursor.getCount() < 1){
                return false;
            }
            else{
                while (cursor.moveToNext()) {
                    MessageItem message = new MessageItem(
                            cursor.getInt(0),
                            cursor.getInt(9),
                            cursor.getInt(1),
                            cursor.getInt(10),
                            cursor.getInt(2),
                            cursor.getString(3),
                            cursor.getInt(4),
                            cursor.getString(5),
                            cursor.getString(6),
                            cursor.getInt(7),
                            cursor.getString(8),
                            cursor.getString(11));
                    // Same reversal as above. Each item's inviteId comes from its row, because
                    // rows of all invites are mixed.
                    messages.add(0, message);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public int getMaxMsgId(long belong, int inviteId){
        int maxMsgId = 0;

        try {
            String strInviteId = Integer.toString(inviteId);
            String strBelongId = Long.toString(belong);
            // Highest msgId stored for this invite, found by sorting descending and taking one
            // row. The result is 0 when there is no row or the query fails.
            Cursor cursor = mDatabase.rawQuery("select msgId " +
                            "from messages where inviteId = ? AND belong = ? ORDER BY msgId DESC limit 0,1",
                    new String[]{strInviteId, strBelongId});

            if(cursor.moveToNext()) {
                maxMsgId = cursor.getInt(0);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return maxMsgId;
    }

    /**
     * 获取某个用户id最大的消息Id
     *
     * @param userId
     * @return 最大的消息Id, 没有记录时为0
     */
    public int getMaxMsgId(long userId){
        int maxMsgId = 0;

        try {
            String strUserId = Long.toString(userId);
            // Same lookup as above, across every invite of the user.
            Cursor cursor = mDatabase.rawQuery("select msgId " +
                            "from messages where belong = ? ORDER BY msgId DESC limit 0,1",
                    new String[]{strUserId});

            if(cursor.moveToNext()) {
                maxMsgId = cursor.getInt(0);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return maxMsgId;
    }

}
