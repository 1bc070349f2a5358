/*
 * Manages a units-of-measure table through the connection's IDAO: it creates the table with a
 * unique treekey index and seeds a fixed hierarchy, then loads, inserts, updates and deletes rows
 * and rebuilds the parent/child tree in memory. SQL text is built with String.format, and name and
 * label values pass through escapeSql. addRecord and updateRecord run inside a transaction with
 * autocommit switched off and later restored. loadMeasures orders rows by treekey so that the root
 * row comes first, which createRootRecord depends on.
 */
package org.weldero.measures;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.weldero.db.BaseDAO;
import org.weldero.db.interfaces.IDAO;
import org.weldero.db.objects.Connect;

public class MeasureDAO extends BaseDAO {

	/**
	 * Unqualified table name; getTableName turns it into the provider-specific qualified name used
	 * in every statement.
	 */
	public final String TABLE_measures="jbt_measures";
	
	private final String PARAM_pid="pid";
	private final String PARAM_bid="bid";
	private final String PARAM_base="base";
	private final String PARAM_label="label";
	private final String PARAM_koeff="koeff";
	private final String PARAM_active="active";
	private final String PARAM_treekey="treekey";
	private final String PARAM_locked="locked";
	
	/**
	 * double2String replaces every occurrence of this character with an ordinary space.
	 */
	public final static char NO_BREAK_SPACE = 160;

	/**
	 * The first %s is the qualified table name and the second the engine clause from createEngine;
	 * bid defaults to -1, which loadMeasures treats as a folder (non-leaf) row.
	 */
	private final String CREATE_table="CREATE TABLE %s (id          int           not null, pid         int           not null, name        varchar( 64)  not null, label       varchar( 32)          , bid         int         DEFAULT -1, koeff       decimal(12,6)         , active      char(1)    DEFAULT '1', locked      char(1)    DEFAULT '0', treekey     varchar(48)   not null, PRIMARY KEY (id)) %s";
	private final String CREATE_idx="CREATE UNIQUE INDEX idxJBMeasureKey ON %s (treekey)";

	/**
	 * Columns are id, pid, name, label, bid, koeff, treekey, locked. Folder rows have bid -1; unit
	 * rows point bid at a base unit and carry a koeff, e.g. row 13 has bid 6 and koeff 1000.0.
	 * Each treekey is its parent's key plus a dot and the five-digit id, e.g. "00.00002.00013"
	 * under "00.00002".
	 */
	private final String[][] DATA_measures={
			
			{"0", "0", "Единицы измерения", "null", "-1", "null", "00", "1"},
			{"1", "0", "Базовые", "null", "-1", "null", "00.00001", "1"},
			{"2", "0", "Производные", "null", "-1", "null", "00.00002", "1"},
			{"3", "0", "Весовые", "null", "-1", "null", "00.00003", "0"},
			{"4", "0", "Жидкостные", "null", "-1", "null", "00.00004", "0"},
			{"5", "0", "Штучные", "null", "-1", "null", "00.00005", "0"},
			{"6", "1", "Килограмм", "кг", "6", "1.0", "00.00001.00006", "1"},
			{"7", "1", "Литр", "л", "7", "1.0", "00.00001.00007", "1"},
			{"8", "1", "Метр", "м", "8", "1.0", "00.00001.00008", "1"},
			{"9", "1", "Штука", "шт", "9", "1.0", "00.00001.00009", "1"},
			{"10", "1", "Рулон", "рул", "10", "1.0", "00.00001.00010", "1"},
			{"11", "1", "Коробка", "кор", "11", "1.0", "00.00001.00011", "1"},
			{"12", "2", "Центнер", "ц", "6", "100.0", "00.00002.00012", "1"},
			{"13", "2", "Тонна", "т", "6", "1000.0", "00.00002.00013", "1"},
			{"14", "2", "Грамм", "г", "6", "0.001", "00.00002.00014", "1"},
			{"15", "2", "Миллиграмм", "мг", "6", "0.000001", "00.00002.00015", "1"},
			{"16", "2", "Метр квадратный", "м2", "8", "1.0", "00.00002.00016", "1"},
			{"17", "2", "Метр кубичный", "м3", "8", "1.0", "00.00002.00017", "1"},
			{"18", "2", "Дюйм", "дюйм", "8", "0.254", "00.00002.00018", "1"},			
		};
	
	/**
	 * The self left join fetches the base unit's name; rows with bid -1 get a null base.
	 */
	private final String SELECT_MEASURES="select m.id, m.pid, m.name, m.label, m.bid, b.name as base, m.koeff, m.active, m.treekey, m.locked from %s m left join %s b on b.id = m.bid order by m.treekey";
	private final String SELECT_MAX_ID="select max(id) as id from %s";

	/**
	 * pid, label, bid and koeff go in unquoted, so the caller must pass label already quoted or
	 * the literal null.
	 */
	private final String INSERT_measure="insert into %s (id, pid, name, label, bid, koeff, active, treekey, locked) values (%s, %s, '%s', %s, %s, %s, '%s', '%s', '%s')";
	/**
	 * bid and id use %d and must be integral; label and koeff arrive preformatted, with null
	 * meaning SQL NULL.
	 */
	private final String UPDATE_measure="UPDATE %s set name='%s', label=%s, bid=%d, koeff=%s, active='%s' where id = %d";
	private final String DELETE_measure="DELETE from %s where id = %d";
	
	
	private final String ExceptionSQL="SQLException : ";

	private boolean isObjectExists(Connect con){
		
		boolean result = false;

		IDAO dao = con.getDAO();
		if (dao!=null){
			result = dao.isObjectExist(con, "TABLE", TABLE_measures);			
		}

		return result;
		
	}
	
	/**
	 * Returns 0 if the table already exists, 1 if it was created, and -1 if there is no DAO or
	 * CREATE fails. The index and seed data are written only after CREATE succeeds, and their
	 * results are not checked.
	 */
	public int createTable(Connect con){
		
		int result = -1;
		
		if (isObjectExists(con)){
			
			// Table already exists
			result = 0;			
			
		}else{
			
			IDAO dao = con.getDAO();
			if (dao!=null){
				
				String engine = createEngine(dao.getConnect().getProvider().name());
				
				String table_name = getTableName(con, TABLE_measures);
				String sql = String.format(CREATE_table, table_name, engine);
		        if(dao.execSQL(sql)){					
					result = 1;
					
	    			sql = String.format(CREATE_idx, table_name);
	    			dao.execSQL(sql);
	            	
					insertData(dao, table_name);
					
				}else{
					System.err.println(ExceptionSQL+dao.getExceptionText());
				}
				
			}					
		}		
		
		return result;
	}

	/**
	 * Each seed row is inserted by a separate statement, and a failing insert does not stop the
	 * rest; active is always "1", while the eighth column fills locked.
	 */
	public void insertData(IDAO dao, String table_name){
		String[][] list = DATA_measures;
		String label;
		String sql;
		String active = "1";
		for(int i=0;i<list.length;i++){
			
			label = list[i][3];
			// The literal "null" stays unquoted and becomes SQL NULL; any other label is wrapped
			// in quotes, e.g. кг becomes 'кг'.
			if (!label.equalsIgnoreCase("null")){
				label = "'"+list[i][3]+"'";
			}
			
            sql = String.format(INSERT_measure, table_name, list[i][0], list[i][1], list[i][2],
            			  label, list[i][4], list[i][5], active, list[i][6], list[i][7]);
            
			dao.execSQL(sql);
            
		}
	}
	
	public String getTableName(Connect con, String id){
	
		String db = con.getProvider().name();
		String database = con.getDatabase();
		String schema = con.getSchema();
		String table = getObjectName(db, database, schema, id);
		return table;	
	}

	// Doubles single quotes so the value can be embedded in an SQL string literal
	private static String escapeSql(String value){
		return (value == null) ? null : value.replace("'", "''");
	}
	
	/**
	 * Takes max(id) plus one as the new id (max 18 gives 19), builds the treekey from the record's
	 * current treekey and that id, and inserts the row. On success the same record object gets its
	 * id and treekey and is returned; on any failure the transaction is rolled back and null is
	 * returned.
	 */
	public MeasureRecord addRecord(Connect con, MeasureRecord record){

		MeasureRecord result = record;
		
		IDAO dao = con.getDAO();
		
		Connection connection = dao.getConnection();
		boolean autocommit=true;		

		String table_name = getTableName(con, TABLE_measures);
		
		String koeff = "null";
		String label = "null";
		String active = bool2String(record.isActive());
		
		if (record.getKoeff()!=null) koeff = String.valueOf(record.getKoeff());
		if (record.getLabel()!=null) label = "'"+escapeSql(record.getLabel())+"'";
		
		try{

			autocommit = connection.getAutoCommit();
			// With autocommit off, reading the max id and the insert commit or roll back together.
			connection.setAutoCommit(false);
			
			String sql = String.format(SELECT_MAX_ID, table_name);
			int id = getID(connection,
					       sql) + 1;

			String key = createTreekey(record.getTreekey(),id);
			
			String locked = "0";
			
			sql = String.format(INSERT_measure, table_name, String.valueOf(id), String.valueOf(record.getPid()), escapeSql(record.getName()),
					                            label, record.getBid(), koeff, active, key, locked);
	        
			if (dao.execSQL(sql)){
				result.setId(id);
				result.setTreekey(key);
				connection.commit();
			}else{
				// A false result from execSQL is turned into an exception so that the catch block
				// rolls back.
				throw new SQLException("");
			}

		}catch(SQLException ex){
			
			result = null;
			
			try{
				connection.rollback();
			}catch(SQLException e){}			
		
		}finally{
			
			try{
				// Restores the caller's autocommit setting after both success and failure.
				connection.setAutoCommit(autocommit);
			}catch(SQLException e){}
		}

		return result;
	}
	
	/**
	 * Rewrites name, label, bid, koeff and active for the row with the record's id; pid, treekey
	 * and locked are left as they are. Returns the same record, or null after a rollback.
	 */
	public MeasureRecord updateRecord(Connect con, MeasureRecord record){

		MeasureRecord result = record;
		
		IDAO dao = con.getDAO();
		
		Connection connection = dao.getConnection();
		boolean autocommit=true;		

		
		String koeff = "null";
		String label = "null";
		String active = bool2String(record.isActive());
		
		if (record.getKoeff()!=null) koeff = String.valueOf(record.getKoeff());
		if (record.getLabel()!=null) label = "'"+escapeSql(record.getLabel())+"'";
		
		try{

			autocommit = connection.getAutoCommit();
			connection.setAutoCommit(false);
			
			String table_name = getTableName(con, TABLE_measures);
			
			String sql = String.format(UPDATE_measure, table_name, escapeSql(record.getName()), label, record.getBid(), koeff, active, record.getId());
	        
			if (dao.execSQL(sql)){
				connection.commit();
			}else{
				throw new SQLException("");
			}

		}catch(SQLException ex){
			
			result = null;
			
			try{
				connection.rollback();
			}catch(SQLException e){}			
		
		}finally{
			
			try{
				connection.setAutoCommit(autocommit);
			}catch(SQLException e){}
		}

		return result;
		
	}

	/**
	 * Deletes only the row whose id matches, outside any explicit transaction; true means execSQL
	 * reported success.
	 */
	public boolean deleteRecord(Connect con, MeasureRecord record){

		boolean result = false;
		
		String table_name = getTableName(con, TABLE_measures);
		
		IDAO dao = con.getDAO();
		String sql = String.format(DELETE_measure, table_name, record.getId());
		if (dao.execSQL(sql)){
			result = true;
		}

		return result;
	}	

	
	/**
	 * Formats with the default locale and no limit on fraction digits, then turns a decimal comma
	 * into a dot, so 1.0 becomes "1" and 0.001 becomes "0.001".
	 */
	public static String double2String(Double dbl){

		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(Integer.MAX_VALUE);    		    
		// Without grouping, a decimal-comma locale formats 1234.5 as "1234,5", which leaves here as
		// "1234.5".
		nf.setGroupingUsed(false);
		String sd = nf.format(dbl).replace(",", ".");
		
		String s = String.valueOf(NO_BREAK_SPACE);
		sd = sd.replaceAll(s," ");

		return sd;
	}

	public static Double string2Double(String sd){

		// Spaces are removed first, so "1 000" parses as 1000.0; text that cannot be parsed yields
		// null.
		String s = sd.replaceAll(" ","");		
		Double dbl = null;
		try{
			dbl = Double.parseDouble(s);
		}catch(Exception e){}

		return dbl;
	}	
	
	public List<MeasureRecord> loadMeasures(Connect con){

        // Returns null when there is no connection or when the query fails.
        if((con==null) || !con.isConnected()) return null;

		List<MeasureRecord> list = new ArrayList<MeasureRecord>();
		final IDAO dao = con.getDAO();

		String table = getTableName(con, TABLE_measures);
		final String sql = String.format(SELECT_MEASURES, table, table);
		
	    try(Statement st = dao.getConnection().createStatement();
	        ResultSet rs = st.executeQuery(sql)){
	        MeasureRecord measure;
	        Double dbl;
	        while(rs.next()){
	        	
	        	measure = new MeasureRecord();
	        	
	        	measure.setId(rs.getInt("id"));		
	        	measure.setPid(rs.getInt(PARAM_pid));				
	        	measure.setName(rs.getString("name"));
	        	measure.setLabel(rs.getString(PARAM_label));
	        	measure.setBid(rs.getInt(PARAM_bid));
	        	measure.setBase(rs.getString(PARAM_base));
	        	measure.setActive(string2Bool(rs.getString(PARAM_active)));
	        	measure.setTreekey(rs.getString(PARAM_treekey));
	        	measure.setLocked(string2Bool(rs.getString(PARAM_locked)));
	        	// A row counts as a leaf when it points at a base unit; only leaves read koeff,
	        	// and since getDouble returns 0 for SQL NULL, such a row gets "0".
	        	measure.setLeaf(measure.getBid()!=-1);
	        	if (measure.isLeaf()){
	        		dbl = rs.getDouble(PARAM_koeff);
	        		measure.setKoeff(double2String(dbl));
	        	}	        	
	        	
	        	list.add(measure);
	        	
	        }
	    }catch(SQLException se){
	    	// Any SQL failure discards the rows already read and returns null, not a partial list.
	    	list = null;
	    }

		return list;		
	}

	
	/**
	 * Scans the list from index 1 for rows whose pid equals the record's id and attaches each one
	 * as a child, then scans again for that child's own children and recurses into the ones that
	 * are not leaves. Index 0 is skipped because the seeded root has id 0 and pid 0 and would
	 * otherwise become its own child.
	 */
	private void createTreeRecords(MeasureRecord record, List<MeasureRecord> list){

        List<MeasureRecord> ch;
        
        MeasureRecord measure;
        MeasureRecord m;

        for(int i=1;i<list.size();i++){
          m = list.get(i);
          if (m.getPid()==record.getId()){
            // {списки children} Создаем список children у предка
            measure = m;
            record.getChildren().add(measure);
            ch = measure.getChildren();
            for(int k=1;k<list.size();k++){
              m = list.get(k);
              if (m.getPid()==measure.getId()){
                // {списки children} Помещаем потомка в список children предка
                ch.add(m);
                if (!m.isLeaf()){
                  createTreeRecords(m, list);
                }
              }
            }
          }
        }
	}

	/**
	 * The list must be non-empty with the root at index 0, as the treekey ordering of loadMeasures
	 * provides; an empty list makes get(0) throw.
	 */
	public MeasureRecord createRootRecord(List<MeasureRecord> list){

  		MeasureRecord root = list.get(0);
  		root.setLeaf(false);
  		createTreeRecords(root,list);

  		return root;
	}
	
}
