/*
 * Talks to a remote HTTP service for a data-collector client. Every public method builds one URL
 * through createUrl, opens a single GET or POST connection through RestClient, and closes it in a
 * finally block. Replies come in three shapes: a plain OK text checked by readResultOk, a plain ID
 * or record string, or a JSON object with a count followed by a rows array. The private FromJson
 * methods walk that JSON with JsonReader into record objects or, for the import methods, straight
 * into DataSql tables. Outgoing documents and records are serialized to UTF-8 XML and posted as
 * the request body. Methods that take an AsyncTaskProgress advance its phase before the request,
 * set its maximum from count and step once per row; the only shared state is the static date
 * formatter.
 */
package sk.norbenex.collector;

import android.content.ContentValues;
import android.util.JsonReader;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.DetailRow;
import sk.norbenex.collector.data.Packing;
import sk.norbenex.collector.data.RecHead;
import sk.norbenex.collector.data.RecPlaceIn;
import sk.norbenex.collector.data.RecPlaceItem;
import sk.norbenex.collector.data.RecPlaceOut;
import sk.norbenex.collector.data.RecRow;
import sk.norbenex.collector.data.RecRowZ;
import sk.norbenex.collector.data.RecRsMoveDoc;
import sk.norbenex.collector.data.RecRsMoveRow;
import sk.norbenex.collector.data.RecSklDoc;
import sk.norbenex.collector.data.RecSklDocInfo;
import sk.norbenex.collector.data.RecSklRow;
import sk.norbenex.collector.data.RecSnDoc;
import sk.norbenex.collector.data.RecSnRow;
import sk.norbenex.collector.data.RecTemplHead;
import sk.norbenex.collector.data.RecTemplRow;

/**
 * Holds no per-instance state, so one instance can serve any number of calls in sequence; each
 * public method either returns its parsed result or throws, and never returns partial data on a
 * failed reply.
 */
public final class DataRest {

	/**
	 * One pattern serves both directions: dates written into outgoing XML and dates read from
	 * incoming JSON both use the year-month-day form, so a value read by readJsonValueDate can be
	 * sent back unchanged through writeXmlValueDate.
	 */
	private static final SimpleDateFormat	sdfDateXmlJson = new SimpleDateFormat( "yyyy-MM-dd" );
	static {
		// Strict parsing means text such as a month of 13 or a day past the end of its month is
		// rejected instead of being rolled into the next month or year; readJsonValueDate turns
		// that rejection into a null date.
		sdfDateXmlJson.setLenient( false );
	}

	
	// metody pre podporu funkcionality vlastnych ciarovych kodov
	
	public void assignBarcode(  DataSettings settings, String barcode, String itemID, int pckLevel )
		throws Exception
	{

		// Declared outside the try so the finally block can reach it; it is still null there if
		// building the URL throws before any connection is opened.
		HttpURLConnection connection = null;
		
		try {
		
			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			// The barcode, item and packing values go out as query parameters of a GET request
			// rather than as a body.
			params.put(   "barcode", barcode );
			params.put(   "item", itemID );
			// Packing.toChar converts the numeric packing level into the single-character code the
			// server expects in the packing parameter.
			params.put(   "packing", Packing.toChar( pckLevel ) );
			// createUrl adds the client parameter to this same map before the URL is built, so the
			// request carries four parameters in total.
			URL url = createUrl( settings, "tangram/collector/barcode.assign", params );
			
			connection = RestClient.openMethodGet( url );
			
			// The server answers with plain text; only an exact OK lets this method return, any
			// other reply raises an exception carrying the method label.
			readResultOk( connection, "ASSIGN BARCODE" );
	
		}
		finally {
			// Runs on success and on every exception path, so a failed assignment still releases
			// the connection.
			RestClient.closeSafe( connection );
		}
		
	}
	
	/**
	 * Sends the item code and its location in one GET request and succeeds only on an OK reply;
	 * nothing is stored locally.
	 */
	public void assignLocation(  DataSettings settings, String itemID, String location )
		throws Exception
	{

		HttpURLConnection connection = null;
		
		try {
		
			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put(   "item", itemID );
			params.put( "location", location );
			URL url = createUrl( settings, "tangram/collector/location.assign", params );
			
			connection = RestClient.openMethodGet( url );
			
			readResultOk( connection, "ASSIGN LOCATION" );
	
		}
		finally {
			RestClient.closeSafe( connection );
		}
		
	}


	/**
	 * Asks the server for the detail lines of one item, sent as the code parameter, and returns
	 * them as label/value rows in the order the server lists them.
	 */
	public List<DetailRow> readItemDetails( DataSettings settings, String itemId )
			throws Exception
	{
	
		HttpURLConnection connection = null;
			
		try {
			
			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "code", itemId );
			URL url = createUrl( settings, "tangram/collector/item.details", params );
			
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledky
			JsonReader jr = RestClient.getJsonReader( connection );

			// Parsing happens while the connection is still open; the finally block closes it only
			// after the whole list has been built or parsing has thrown.
			return readItemDetailsFromJson( jr );
		
		} 
		finally {
			RestClient.closeSafe( connection );
		}
		
	}

	/**
	 * Expects an object whose first key is count and, when count is above zero, whose second key
	 * is rows holding a single object; each property of that object becomes one DetailRow.
	 */
	private List<DetailRow> readItemDetailsFromJson( JsonReader jr )
			throws Exception
	{
		
		jr.beginObject();
			
			// riadky s nazvami udajov a hodnotami
			jsonNextName( jr, "count" );
			// The count is used only to size the list. When it is 0 the rows key is never read, so
			// the object must end right after count or endObject throws.
			int rowCount = jr.nextInt();
			List<DetailRow> data = new ArrayList<DetailRow>( rowCount );
			if (rowCount>0) {
			
				jsonNextName( jr, "rows" );
				// Only the first element of the rows array is consumed; endArray then requires the
				// array to close after it.
				jr.beginArray();
				
				// Guards an empty rows array, which leaves the returned list empty even though
				// count was positive.
				if (jr.hasNext()) addDetailsFromJson( jr, data );
				
				jr.endArray();
			}
			
		jr.endObject();
		
		return data;
		
	}


	/**
	 * Turns each name/value pair of one JSON object into a DetailRow, appending them to the
	 * caller's list in the order they appear.
	 */
	private void addDetailsFromJson( JsonReader jr, List<DetailRow> data )
			throws Exception
	{
		
		// objekt je vlastne DetailRow
		jr.beginObject();
		
			while (jr.hasNext()) {
				
				String name = jr.nextName();
				// nextString also returns a JSON number in its text form, so numeric values are
				// shown as strings; a nested object or array in a value makes it throw.
				String value = jr.nextString();
				
				if (name != null) data.add( DetailRow.create( name, value ) );
				
			}
		
		jr.endObject();
		
	}


	/**
	 * Downloads template document heads of the given type; the progress object must be non-null
	 * because it is used before the request is sent.
	 */
	public List<RecTemplHead> readTemplHeads( DataSettings settings, String type, AsyncTaskProgress progress )
			throws Exception
	{
	
		JsonReader jr = null;
		HttpURLConnection connection = null;
		
		try {
			
			// The phase advances before any network work, so a failing request still leaves the
			// progress in the new phase.
			progress.nextPhase();
			
			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "type", type );
			URL url = createUrl( settings, "tangram/collector/templ.heads", params );
			
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledky
			jr = RestClient.getJsonReader( connection );

			// The type is passed on because each head records it from the request, not from the
			// JSON.
			return readTemplHeadsFromJson( jr, type, progress );
		} 
		finally {
			// The reader is closed before the connection, in the reverse order of how they were
			// obtained.
			Utils.closeSafe( jr );
			RestClient.closeSafe( connection );
		}
		
	}

	/**
	 * Reads the count/rows envelope and builds one RecTemplHead per array element, stepping the
	 * progress once per element.
	 */
	private List<RecTemplHead> readTemplHeadsFromJson( JsonReader jr, String type, AsyncTaskProgress progress )
			throws Exception
	{
			
		jr.beginObject();
			
			// riadky s hlavickami template dokladov
			jsonNextName( jr, "count" );
			int rowCount = jr.nextInt();
			// The progress maximum comes from the server's count, while the loop below runs on
			// hasNext; if the two disagree the bar simply ends early or overshoots.
			progress.setMaxPosition( rowCount );
			List<RecTemplHead> heads = new ArrayList<RecTemplHead>( rowCount );
			if (rowCount>0) {
			
				jsonNextName( jr, "rows" );
				jr.beginArray();
				
				while (jr.hasNext()) {
					
					progress.nextPosition();
					
					// A head missing id, doc or store throws inside readTemplHeadFromJson and
					// aborts the whole list.
					heads.add( readTemplHeadFromJson( jr, type ) );
				}
				
				jr.endArray();
			}
			
		jr.endObject();
		
		return heads;
		
	}


	/**
	 * Asks the server to lock one template document of the given type; success is signalled only
	 * by an OK reply.
	 */
	public void setTemplLock( DataSettings settings, String type, String docId )
			throws Exception
	{
	
		HttpURLConnection connection = null;
		
		try {
			
			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put(   "type", type );
			params.put(   "id",   docId );
			URL url = createUrl( settings, "tangram/collector/templ.lock", params );
			
			connection = RestClient.openMethodGet( url );
			
			readResultOk( connection, "TEMPL DOC LOCK" );
		
		}
		finally {
			RestClient.closeSafe( connection );
		}

	}

	/**
	 * Counterpart of setTemplLock with the same parameters; a non-OK reply throws and leaves the
	 * lock state as the server has it.
	 */
	public void setTemplUnlock( DataSettings settings, String type, String docId )
			throws Exception
	{
	
		HttpURLConnection connection = null;
		
		try {
			
			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put(   "type", type );
			params.put(   "id",   docId );
			URL url = createUrl( settings, "tangram/collector/templ.unlock", params );
			
			connection = RestClient.openMethodGet( url );
			
			readResultOk( connection, "TEMPL DOC UNLOCK" );
		
		}
		finally {
			RestClient.closeSafe( connection );
		}

	}


	/**
	 * Marks one warehouse document as being stored, identified only by its id; a non-OK reply
	 * throws.
	 */
	public void setSklDocStoraging( DataSettings settings, String docId )
			throws Exception
	{
	
		HttpURLConnection connection = null;
		
		try {
			
			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put(   "id",   docId );
			URL url = createUrl( settings, "tangram/collector/skl.doc.storaging", params );
			
			connection = RestClient.openMethodGet( url );
			
			readResultOk( connection, "SKL DOC STORAGING" );
		
		}
		finally {
			RestClient.closeSafe( connection );
		}

	}
	
	/**
	 * Marks one warehouse document as finished; the same OK-or-exception contract as
	 * setSklDocStoraging.
	 */
	public void setSklDocDone( DataSettings settings, String docId )
			throws Exception
	{
	
		HttpURLConnection connection = null;
		
		try {
			
			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put(   "id",   docId );
			URL url = createUrl( settings, "tangram/collector/skl.doc.done", params );
			
			connection = RestClient.openMethodGet( url );
			
			readResultOk( connection, "SKL DOC DONE" );
		
		}
		finally {
			RestClient.closeSafe( connection );
		}

	}


	/**
	 * Shared checker for every request whose reply is a plain status text; the method label only
	 * appears in the error message.
	 */
	private void readResultOk( HttpURLConnection connection, String method )
			throws Exception
	{

		String result = RestClient.getResultString( connection );
		// The comparison is exact and case-sensitive; the reply in the message goes through
		// Utils.strTruncate with a limit of 30, so a long error page does not flood the text.
		if ( !"OK".equals( result ) ) throw new Exception( "Požiadavka "+method+" neprebehla úspešne: "+Utils.strTruncate(result, 30) );
		
	}


	/**
	 * Reads the rows of one template document; the store argument is not sent to the server but
	 * used as the default store for rows that carry none.
	 */
	public List<RecTemplRow> readTemplRows( DataSettings settings, String type, String docId, String store, AsyncTaskProgress progress )
			throws Exception
	{
	
		JsonReader jr = null;
		HttpURLConnection connection = null;
		
		try {
			
			progress.nextPhase();
			
			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put(   "type", type );
			params.put(   "id",   docId );
			URL url = createUrl( settings, "tangram/collector/templ.rows", params );
			
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledky
			jr = RestClient.getJsonReader( connection );

			// The store is handed to the row parser, which fills it into every row whose own store
			// value is empty.
			return readTemplRowsFromJson( store, jr, progress );
		
		}
		finally {
			Utils.closeSafe( jr );
			RestClient.closeSafe( connection );
		}
		
	}

	/**
	 * Same count/rows envelope as the heads; each element becomes a RecTemplRow, and a missing
	 * required field in any element aborts the list.
	 */
	private List<RecTemplRow> readTemplRowsFromJson( String docStore, JsonReader jr, AsyncTaskProgress progress )
			throws Exception
	{
			
		jr.beginObject();
			
			// riadky s riadkami dokladu
			jsonNextName( jr, "count" );
			int rowCount = jr.nextInt();
			progress.setMaxPosition( rowCount );
			List<RecTemplRow> rows = new ArrayList<RecTemplRow>( rowCount );
			if (rowCount>0) {
			
				jsonNextName( jr, "rows" );
				jr.beginArray();
				
				while (jr.hasNext()) {
					
					progress.nextPosition();
					
					rows.add( readTemplRowFromJson( docStore, jr ) );
				}
				
				jr.endArray();
			}
			
		jr.endObject();
		
		return rows;
		
	}


	/**
	 * Replaces the local store table with the server's list. The order matters: the table is
	 * cleared only after the connection and JSON reader exist, so a failed connect leaves existing
	 * data in place.
	 */
	public void importStores( DataSql sql, DataSettings settings, AsyncTaskProgress progress )
			throws Exception
	{
	
		JsonReader jr = null;
		HttpURLConnection connection = null;
		
		try {
			
			progress.nextPhase();
				
			// vytvor URL pre volanie a pripoj sa na server
			URL url = createUrl( settings, "tangram/collector/stores" );
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledky
			jr = RestClient.getJsonReader( connection );

			// From here on the table is empty; if parsing fails midway it holds only the rows
			// inserted before the failure.
			sql.removeStores();

			insertStoresFromJson( sql, jr, progress );
			
		} 
		finally {
			Utils.closeSafe( jr );
			RestClient.closeSafe( connection );
		}

	}	
		
	/**
	 * Same replace pattern as importStores, applied to centres, which share the two-field c/n row
	 * layout.
	 */
	public void importCentres( DataSql sql, DataSettings settings, AsyncTaskProgress progress )
			throws Exception
	{
	
		JsonReader jr = null;
		HttpURLConnection connection = null;
		
		try {
			
			progress.nextPhase();
				
			// vytvor URL pre volanie a pripoj sa na server
			URL url = createUrl( settings, "tangram/collector/centres" );
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledky
			jr = RestClient.getJsonReader( connection );

			sql.removeCentres();

			insertCentresFromJson( sql, jr, progress );
			
		} 
		finally {
			Utils.closeSafe( jr );
			RestClient.closeSafe( connection );
		}

	}	
		
	/**
	 * Same replace pattern for contracts, parsed by the shared code/name reader.
	 */
	public void importContracts( DataSql sql, DataSettings settings, AsyncTaskProgress progress )
			throws Exception
	{
	
		JsonReader jr = null;
		HttpURLConnection connection = null;
		
		try {
			
			progress.nextPhase();
				
			// vytvor URL pre volanie a pripoj sa na server
			URL url = createUrl( settings, "tangram/collector/contracts" );
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledky
			jr = RestClient.getJsonReader( connection );

			sql.removeContracts();

			insertContractsFromJson( sql, jr, progress );
			
		} 
		finally {
			Utils.closeSafe( jr );
			RestClient.closeSafe( connection );
		}

	}	
		
	/**
	 * Same replace pattern for calculation tags, parsed by the shared code/name reader.
	 */
	public void importCalctags( DataSql sql, DataSettings settings, AsyncTaskProgress progress )
			throws Exception
	{
	
		JsonReader jr = null;
		HttpURLConnection connection = null;
		
		try {
			
			progress.nextPhase();
				
			// vytvor URL pre volanie a pripoj sa na server
			URL url = createUrl( settings, "tangram/collector/calctags" );
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledky
			jr = RestClient.getJsonReader( connection );

			sql.removeCalctags();

			insertCalctagsFromJson( sql, jr, progress );
			
		} 
		finally {
			Utils.closeSafe( jr );
			RestClient.closeSafe( connection );
		}

	}	
		
	/**
	 * Replaces the local item table; items carry the widest row layout of the imports, read by
	 * readItemValuesFromJson.
	 */
	public void importItems( DataSql sql, DataSettings settings, AsyncTaskProgress progress )
			throws Exception
	{
	
		JsonReader jr = null;
		HttpURLConnection connection = null;
		
		try {
			
			progress.nextPhase();
				
			// vytvor URL pre volanie a pripoj sa na server
			URL url = createUrl( settings, "tangram/collector/items" );
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledky
			jr = RestClient.getJsonReader( connection );

			sql.removeItems();

			insertItemsFromJson( sql, jr, progress );
			
		} 
		finally {
			Utils.closeSafe( jr );
			RestClient.closeSafe( connection );
		}

	}	

	/**
	 * Unlike the other imports, no remove method is called before inserting, so the rows go into
	 * the table on top of whatever it already holds.
	 */
	public void importBarcodes( DataSql sql, DataSettings settings, AsyncTaskProgress progress )
			throws Exception
	{
	
		JsonReader jr = null;
		HttpURLConnection connection = null;
		
		try {
			
			progress.nextPhase();
				
			// vytvor URL pre volanie a pripoj sa na server
			URL url = createUrl( settings, "tangram/collector/barcodes" );
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledky
			jr = RestClient.getJsonReader( connection );

			insertBarcodesFromJson( sql, jr, progress );
			
		} 
		finally {
			Utils.closeSafe( jr );
			RestClient.closeSafe( connection );
		}

	}	

	
	/**
	 * Walks the envelope and inserts each store row that has a non-empty code, advancing the
	 * progress for every element including skipped ones.
	 */
	private void insertStoresFromJson( DataSql sql, JsonReader jr, AsyncTaskProgress progress  )
			throws Exception
	{
	
		jr.beginObject();
			
			// riadky s polozkami
			jsonNextName( jr, "count" );
			int rowCount = jr.nextInt();
			progress.setMaxPosition( rowCount );
			if (rowCount>0) {
			
				jsonNextName( jr, "rows" );
				jr.beginArray();
				
				// A single ContentValues is reused for every row; it is cleared at the start of
				// each read, so the insert call must finish with it before the next iteration.
				ContentValues fields = new ContentValues( 3 );
				
				while (jr.hasNext()) {
					
					progress.nextPosition();
					
					// A row without a usable code is skipped silently rather than aborting the
					// import.
					if ( readStoreValuesFromJson( jr, fields ) )
						sql.insertStoreFromValues( fields );
					
				}
				
				jr.endArray();
			}
			
		jr.endObject();
	
	}


	/**
	 * Maps short JSON keys to column names and returns whether the row has an id. Example:
	 * {"c":"S1","n":"Main","a":"2"} yields id S1, name Main, attr 2 and returns true.
	 */
	private boolean readStoreValuesFromJson( JsonReader jr, ContentValues fields )
			throws Exception
	{

		fields.clear();
		boolean isOK = false;

		jr.beginObject();
		
			while (jr.hasNext()) {
				
				String name = jr.nextName();
				String value = jr.nextString();
				
				// Unknown keys are read and ignored, so the server can add new keys without
				// breaking this reader as long as their values are scalars.
				if ( "c".equals( name ) ) {
					fields.put( "id", value );
					// The flag reflects the last c seen; a later empty c would turn an earlier
					// valid one back into false.
					isOK = !Utils.isEmpty( value );
				}
				else
					if ( "n".equals( name ) )
						fields.put( "name", value );
					else
						if ("a".equals( name ))
							fields.put( "attr", Utils.intFromStr( value, 0 ) );
				
			}
		
		jr.endObject();
		
		return isOK;
		
	}


	/**
	 * Inserts centres through the shared code/name reader, skipping rows without a code.
	 */
	private void insertCentresFromJson( DataSql sql, JsonReader jr, AsyncTaskProgress progress  )
			throws Exception
	{
	
		jr.beginObject();
			
			// riadky s polozkami
			jsonNextName( jr, "count" );
			int rowCount = jr.nextInt();
			progress.setMaxPosition( rowCount );
			if (rowCount>0) {
			
				jsonNextName( jr, "rows" );
				jr.beginArray();
				
				ContentValues fields = new ContentValues( 2 );
				
				while (jr.hasNext()) {
					
					progress.nextPosition();
					
					if ( readCNValuesFromJson( jr, fields ) )
						sql.insertCentreFromValues( fields );
					
				}
				
				jr.endArray();
			}
			
		jr.endObject();
	
	}


	/**
	 * Inserts contracts through the shared code/name reader, skipping rows without a code.
	 */
	private void insertContractsFromJson( DataSql sql, JsonReader jr, AsyncTaskProgress progress  )
			throws Exception
	{
	
		jr.beginObject();
			
			// riadky s polozkami
			jsonNextName( jr, "count" );
			int rowCount = jr.nextInt();
			progress.setMaxPosition( rowCount );
			if (rowCount>0) {
			
				jsonNextName( jr, "rows" );
				jr.beginArray();
				
				ContentValues fields = new ContentValues( 2 );
				
				while (jr.hasNext()) {
					
					progress.nextPosition();
					
					if ( readCNValuesFromJson( jr, fields ) )
						sql.insertContractFromValues( fields );
					
				}
				
				jr.endArray();
			}
			
		jr.endObject();
	
	}


	/**
	 * Inserts calculation tags through the shared code/name reader, skipping rows without a code.
	 */
	private void insertCalctagsFromJson( DataSql sql, JsonReader jr, AsyncTaskProgress progress  )
			throws Exception
	{
	
		jr.beginObject();
			
			// riadky s polozkami
			jsonNextName( jr, "count" );
			int rowCount = jr.nextInt();
			progress.setMaxPosition( rowCount );
			if (rowCount>0) {
			
				jsonNextName( jr, "rows" );
				jr.beginArray();
				
				ContentValues fields = new ContentValues( 2 );
				
				while (jr.hasNext()) {
					
					progress.nextPosition();
					
					if ( readCNValuesFromJson( jr, fields ) )
						sql.insertCalctagFromValues( fields );
					
				}
				
				jr.endArray();
			}
			
		jr.endObject();
	
	}


	/**
	 * Shared by centres, contracts and calctags: keeps only c and n, returns true only when c is
	 * non-empty.
	 */
	private boolean readCNValuesFromJson( JsonReader jr, ContentValues fields )
			throws Exception
	{

		fields.clear();
		boolean isOK = false;

		jr.beginObject();
		
			while (jr.hasNext()) {
				
				String name = jr.nextName();
				String value = jr.nextString();
				
				// c ... kod (velke/male pismena) => id
				// n ... nazov
				
				if ( "c".equals( name ) ) {
					// The code is stored as given, with no case change, as the row id.
					fields.put( "id", value );
					isOK = !Utils.isEmpty( value );
				}
				else
					if ( "n".equals( name ) )
						fields.put( "name",value );
				
			}
		
		jr.endObject();
		
		return isOK;
		
	}


	/**
	 * Walks the item envelope and inserts each item with a non-empty code; rows without one are
	 * skipped.
	 */
	private void insertItemsFromJson( DataSql sql, JsonReader jr, AsyncTaskProgress progress  )
			throws Exception
	{
	
		jr.beginObject();
			
			// riadky s polozkami
			jsonNextName( jr, "count" );
			int rowCount = jr.nextInt();
			progress.setMaxPosition( rowCount );
			if (rowCount>0) {
			
				jsonNextName( jr, "rows" );
				jr.beginArray();
				
				// Sized for the eleven columns readItemValuesFromJson can fill.
				ContentValues fields = new ContentValues( 11 );
				
				while (jr.hasNext()) {
					
					progress.nextPosition();
					
					if ( readItemValuesFromJson( jr, fields ) )
						sql.insertItemFromValues( fields );
					
				}
				
				jr.endArray();
			}
			
		jr.endObject();
	
	}


	/**
	 * Maps the short item keys to columns; price, units, location, flags and barcode stay strings,
	 * while the two packing multipliers are stored as integers.
	 */
	private boolean readItemValuesFromJson( JsonReader jr, ContentValues fields )
			throws Exception
	{

		fields.clear();
		boolean isOK = false;

		jr.beginObject();
		
			while (jr.hasNext()) {
				
				String name = jr.nextName();
				String value = jr.nextString();
				
				// c ... kod (velke/male pismena) => id
				// n ... nazov
				// p ... predajna cena za merku
				// u ... nazov zakladnej merky
				// u1 ... nazov merky baleni 1
				// v1 ... kolkokrat je merka baleni 1 vacsia ako zakladna
				// u2 ... nazov merky baleni 2
				// v2 ... kolkokrat je merka baleni 2 vacsia ako zakladna
				// l ... umiestnenie
				// f ... vlajky
				// b ... obsahuje hlavny ciarovy kod
				
				if ( "c".equals( name ) ) {
					// As with the other readers, the row is accepted only when the code is
					// non-empty.
					fields.put( "id", value );
					isOK = !Utils.isEmpty( value );
				}
				else
					if ( "n".equals( name ) ) {
						// The name is stored twice: as sent, and as a lower-case ASCII copy for
						// searching.
						fields.put( "name", value );
						// Example: a name with accented letters gets its ASCII lower-case form in
						// name_ascii while name keeps the accents.
						fields.put( "name_ascii", Utils.unicodeToAsciiLowerCase( value ) ); 
					}
					else
						if ( "p".equals( name ) )
							fields.put( "price", value );
						else
							if ( "u".equals( name ) ) 
								fields.put( "unit",value );
							else
								if ( "u1".equals( name ) ) 
									fields.put( "pckunit", value );
								else
									if ( "v1".equals( name ) ) 
										fields.put( "pckvalue", Utils.intFromStr( value, 0 ) );
									else
										if ( "u2".equals( name ) ) 
											fields.put( "palunit", value );
										else
											if ( "v2".equals( name ) ) 
												fields.put( "palvalue", Utils.intFromStr( value, 0 ) );
											else
												if ( "l".equals( name ) ) 
													fields.put( "location", value );
												else
													if ( "f".equals( name ) ) 
														fields.put( "flags", value );
													else
														if ("b".equals( name ))
															fields.put( "barcode", value );

			}
		
		jr.endObject();
		
		return isOK;
		
	}


	/**
	 * Unlike the other inserters, every element is inserted: there is no skip flag, and a missing
	 * item code or barcode throws and stops the import.
	 */
	private void insertBarcodesFromJson( DataSql sql, JsonReader jr, AsyncTaskProgress progress )
			throws Exception
	{
	
		jr.beginObject();
			
			// riadky s polozkami
			jsonNextName( jr, "count" );
			int rowCount = jr.nextInt();
			progress.setMaxPosition( rowCount );
			if (rowCount>0) {
			
				jsonNextName( jr, "rows" );
				jr.beginArray();
				
				ContentValues fields = new ContentValues( 4 );
				
				while (jr.hasNext()) {
					
					progress.nextPosition();
					
					// The reader throws for a row without c or b, so insertBarcodeFromValues is
					// only reached with both present.
					readBarcodeValuesFromJson( jr, fields );
					sql.insertBarcodeFromValues( fields );
					
				}
				
				jr.endArray();
			}
			
		jr.endObject();
	
	}


	/**
	 * Reads one barcode row, keeping item code and barcode aside as well so they can be checked
	 * after the object ends, whatever order the keys come in.
	 */
	private void readBarcodeValuesFromJson( JsonReader jr, ContentValues fields )
			throws Exception
	{

		fields.clear();
		
		String id = null;
		String barcode = null;

		jr.beginObject();
		
			while (jr.hasNext()) {
				
				String name = jr.nextName();
				String value = jr.nextString();
				
				// c ... kod polozky => iditem
				// b ... kod barcode
				// m ... hlavny kod
				// p ... obal
				
				if ( "c".equals( name ) ) {
					// The item code goes into the iditem column, not id as in the other tables.
					fields.put( "iditem", value );
					id = value;
				}
				else
					if ( "b".equals( name ) ) {
						fields.put( "barcode", value );
						barcode = value;
					}
					else
						if ( "m".equals( name ) )
							fields.put( "main", ( value==null) ? 0 : 1 );
						else
							if ( "p".equals( name ) ) 
								fields.put( "package", Packing.fromChar(value) );

			}
		
		jr.endObject();
		
		// An empty item code or barcode throws; the message names the barcode by its JSON key b.
		checkNotNull( "iditem", id );
		checkNotNull( "b", barcode );
		
	}


	/**
	 * Builds one template head; the type comes from the caller and id, doc and store must all be
	 * non-empty or the method throws.
	 */
	private RecTemplHead readTemplHeadFromJson( JsonReader jr, String type )
			throws Exception
	{

		jr.beginObject();
		
		RecTemplHead head = new RecTemplHead();
		// Set before the loop so every head carries the requested type even though the JSON has no
		// key for it.
		head.type = type;
		
			while (jr.hasNext()) {
				
				String name = jr.nextName();
				String value = jr.nextString();
				
				if ("id".equals( name ))
					head.id = value;
				else
					if ("doc".equals( name ))
						head.doc = value;
					else
						if ("store".equals( name ))
							head.store = value;
						else
							if ("notice".equals( name ))
								head.notice = value;
				
			}
		
		jr.endObject();
		
		// These checks run after endObject, so the reader has already moved past the element when
		// the exception is raised.
		checkNotNull( "id", head.id );
		checkNotNull( "doc", head.doc );
		checkNotNull( "store", head.store );
		
		return head;
		
	}


	/**
	 * Builds one template row; rownum and weight are converted to integers, while the needed
	 * quantity stays a string.
	 */
	private RecTemplRow readTemplRowFromJson( String docStore, JsonReader jr )
			throws Exception
	{
	
		jr.beginObject();
		
		RecTemplRow row = new RecTemplRow();

			while (jr.hasNext()) {

				String name = jr.nextName();
				String value = jr.nextString();
				
				// idrow ... id riadku
				// r ... poradove cislo riadku (rownum)
				// store ... kod predajne
				// code ... kod tovaru iditem
				// quantity ... mnozstvo quantity_need
				// weight ... hmotnost
				// centre ... stredisko
				// contract ... zakazka
				// calctag ... kalkulacny znak
				// notice ... poznamka
				
				if ("idrow".equals( name ))
					row.id = value;
				else if ("r".equals( name ))
					row.rownum = Utils.intFromStr( value, 0 );
				else if ("store".equals( name ))
					row.store = value;
				else if ("code".equals( name ))
					row.iditem = value;
				else if ("quantity".equals( name ))
					row.quantityNeed = value;
				else if ("weight".equals( name ))
					row.weight = Utils.intFromStr( value, 0 );
				else if ("centre".equals( name ))
					row.centre = value;
				else if ("contract".equals( name ))
					row.contract = value;
				else if ("calctag".equals( name ))
					row.calctag = value;
				else if ("notice".equals( name ))
					row.notice = value;
				
			}
		
		jr.endObject();

		// Rows without their own store inherit the document's store passed in by readTemplRows.
		if (Utils.isEmpty( row.store )) row.store = docStore;
		
		// id, item code and needed quantity are required; the store is not checked, so it may stay
		// empty if the document store is empty too.
		checkNotNull( "idrow", row.id );
		checkNotNull( "code", row.iditem );
		checkNotNull( "quantity", row.quantityNeed );
		
		return row;
		
	}


	/**
	 * Shortcut for requests without their own parameters; createUrl still adds the client
	 * parameter.
	 */
	private URL createUrl( DataSettings settings, String resource )
			throws Exception
	{
		return createUrl( settings, resource, null );
	}

	/**
	 * Every request goes through here so that each URL carries the client parameter.
	 */
	private URL createUrl( DataSettings settings, String resource, HashMap<String,String> params )
			throws Exception
	{

		URL url = null;
		
		// A fresh map is created when none is given, so callers may pass null.
		if (params==null) params = new HashMap<String,String>();
		
		// The prefix is put in front of the configured client name. Example: an apiClient of X1 is
		// sent as client=COLLECTOR.X1.
		final String VIRTDIR = "COLLECTOR.";
		
		// This writes into the caller's map, so a map passed in leaves this method holding the
		// client entry too.
		params.put(  "client", VIRTDIR+settings.apiClient );
		// The scheme is fixed to plain http; host and port come from the settings.
		url = RestClient.createUrl( "http", settings.apiHost, settings.apiPort,
												resource, params );
	
		return url;
		
	}


	/**
	 * Enforces key order in the envelope: count must come first and rows second, by exact name.
	 */
	private void jsonNextName( JsonReader jr, String name )
			throws Exception
	{
	
		String s = jr.nextName();
		// Example: a reply starting with rows instead of count fails here with a message naming
		// both keys, before any row is parsed.
		if (!name.equals( s )) throw new Exception( "Chyba v JSONe, miesto '"+name+"' je '"+s+"'" );
		
	}


	/**
	 * Uploads one finished document with its rows as XML and, only after the server answers OK,
	 * marks it as sent in the local database.
	 */
	public void sendDocAlone( DataSql sql, DataSettings settings, RecHead head, List<RecRow> items )
			throws Exception
	{

		HttpURLConnection connection = null;
			
		try {

			// vytvor ramcovy XML text
			byte[] data = createDocXml( head, items );
			
			// vytvor URL pre volanie a pripoj sa na server
			URL url = createUrl( settings, "tangram/collector/import.doc" );
			// The body is built before the connection is opened, so an XML error sends nothing;
			// the POST and the OK check must succeed before markDocSent runs.
			connection = RestClient.openMethodPost( url, data );
			
			// precitaj vysledky
			readResultOk( connection, "SEND DOC" );

			// ak vsetko prebehlo OK, doklad aj s poloz.sa oznacia ako odoslane
			sql.markDocSent( head );

		}
		finally {
			RestClient.closeSafe( connection );
		}
	
	}


	/**
	 * Serializes a document head and its rows into one doc element; empty string fields are left
	 * out entirely rather than written as empty tags.
	 */
	private byte[] createDocXml( RecHead head, List<RecRow> items )
			throws Exception
	{
	
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        serializer.setOutput( bos, "UTF-8" );
        // Declares the document standalone with UTF-8, matching the encoding given to setOutput.
        serializer.startDocument( "UTF-8", true ); 
        serializer.startTag( "", "doc" );
        
        writeXmlValueStr( serializer, "type", head.t_type );
        writeXmlValueStr( serializer, "id", head.id );
        // The head keeps its date as text; it is converted to a Date and written back in the
        // year-month-day form of the shared formatter.
        writeXmlValueDate( serializer, "date", Utils.dateFromText( head.date ) );
        // An int is always written, so a docnum of 0 still produces an element with 0.
        writeXmlValueInt( serializer, "docnum", head.docnum );
		writeXmlValueStr( serializer, "category", head.category );
		writeXmlValueStr( serializer, "store", head.store );
		writeXmlValueStr( serializer, "extdoc", head.extdoc );
		writeXmlValueStr( serializer, "notice", head.notice );
        
        serializer.startTag( "", "rows" );
        // Rows are written in list order, each in its own row element under rows; an empty list
        // yields an empty rows element.
        for (int i=0; i<items.size(); i++) {
        	
            serializer.startTag( "", "row" );

            RecRow row = items.get( i );
            writeXmlValueStr( serializer, "id", row.id );
            writeXmlValueStr( serializer, "idtempl", row.idtempl );
            writeXmlValueStr( serializer, "item", row.iditem );
            writeXmlValueStr( serializer, "quantity", row.quantity );
            writeXmlValueStr( serializer, "place", row.place );
            
            writeXmlValueStr( serializer, "centre", row.centre );
            writeXmlValueStr( serializer, "contract", row.contract );
            writeXmlValueStr( serializer, "calctag", row.calctag );
    		writeXmlValueStr( serializer, "batch", row.batch );
    		// Production and expiry dates go through the same text-to-date conversion as the head
    		// date.
    		writeXmlValueDate( serializer, "made", Utils.dateFromText( row.made ) );
    		writeXmlValueDate( serializer, "expire", Utils.dateFromText( row.expire ) );
    		writeXmlValueStr( serializer, "sscc", row.sscc );
    		
            writeXmlValueStr( serializer, "notice", row.notice );
        	
            serializer.endTag( "", "row" );
        	
        }
        serializer.endTag( "", "rows" );
        
        serializer.endTag( "", "doc" );
        serializer.endDocument();
        
        // The buffer holds the finished document only after endDocument has flushed the
        // serializer.
        return bos.toByteArray();
        
	}


	// RsReceipt
	
	public List<RecSklDoc> readSklDocs( DataSettings settings, int rsfilter, AsyncTaskProgress progress )
			throws Exception
	{
	
		// Reads warehouse document heads filtered by rsfilter, which is sent as its decimal text.
		JsonReader jr = null;
		HttpURLConnection connection = null;
		
		try {
			
			progress.nextPhase();
			
			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "rsfilter", Integer.toString( rsfilter ) );
			URL url = createUrl( settings, "tangram/collector/skl.docs", params );
			
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledky
			jr = RestClient.getJsonReader( connection );

			return readSklDocsFromJson( jr, progress );
		
		} 
		finally {
			Utils.closeSafe( jr );
			RestClient.closeSafe( connection );
		}
		
	}

	/**
	 * Same envelope as the other list readers; each element becomes a RecSklDoc, and a missing id
	 * or doc aborts the list.
	 */
	private List<RecSklDoc> readSklDocsFromJson( JsonReader jr, AsyncTaskProgress progress )
			throws Exception
	{
			
		jr.beginObject();
			
			// riadky s hlavickami dokladov
			jsonNextName( jr, "count" );
			int rowCount = jr.nextInt();
			progress.setMaxPosition( rowCount );
			List<RecSklDoc> docs = new ArrayList<RecSklDoc>( rowCount );
			if (rowCount>0) {
			
				jsonNextName( jr, "rows" );
				jr.beginArray();
				
				while (jr.hasNext()) {
					
					progress.nextPosition();
					
					docs.add( readSklDocFromJson( jr ) );
				}
				
				jr.endArray();
			}
			
		jr.endObject();
		
		return docs;
		
	}

	
	/**
	 * Builds one warehouse document head; the status text is converted through
	 * RecSklDoc.statusFromStringSafeWithCheck.
	 */
	private RecSklDoc readSklDocFromJson( JsonReader jr )
			throws Exception
	{

		jr.beginObject();
		
		RecSklDoc head = new RecSklDoc();

			while (jr.hasNext()) {

				String name = jr.nextName();
				String value = jr.nextString();
				
				// id ... id dokladu
				// doc ... poradove cislo dokladu
				// status ... stav dokladu
				// notice ... poznamka
				
				if ("id".equals( name ))
					head.id = value;
				else
					if ("doc".equals( name ))
						head.doc = value;
					else
						if ("status".equals( name ))
							head.status = RecSklDoc.statusFromStringSafeWithCheck( value );
						else
							if ("notice".equals( name ))
								head.notice = value;
				
			}
		
		jr.endObject();

		// Only id and doc are required; status and notice may be missing.
		checkNotNull( "id", head.id );
		checkNotNull( "doc", head.doc );
		
		return head;
		
	}


	/**
	 * Fetches a one-line summary of a warehouse document and parses it; the reply is plain text,
	 * not JSON.
	 */
	public RecSklDocInfo readSklInfo( DataSettings settings, String docId ) 
			throws Exception
	{
		
		HttpURLConnection connection = null;

		try {
			
			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "id", docId );
			URL url = createUrl( settings, "tangram/collector/skl.info", params );
			
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledky vo forme "R1000000008|R|A"
			String res = RestClient.getResultString( connection );

			// A reply in the wrong shape throws from parseSklInfo, after which the connection is
			// still closed by finally.
			return parseSklInfo( res );
		} 
		finally {
			RestClient.closeSafe( connection );
		}
		
	}

	private RecSklDocInfo parseSklInfo(String value) 
			throws Exception
	{
			
			RecSklDocInfo info = new RecSklDocInfo();
	
			// The expected reply is "doc|category|status", e.g. "R1000000008|I|0". p1 below 1
			// covers both a missing '|' (-1) and an empty document part (0).
			int p1 = value.indexOf( '|' );
			if (p1<1) throw new Exception( "Nesprávny formát údajov o doklade, pravdepodobne stará verzia Tangram Services" );
			
			// Everything before the first separator is the document number.
			info.doc = value.substring( 0, p1 );
			
			// What follows the first '|' must be exactly one char, '|', one char. For the example
			// the rest is "I|0", so categ = 'I' and the status is parsed from '0'. Any other
			// length or separator is treated as the wrong format.
			String s = value.substring( p1+1 );
			if ( (s.length()!=3) || (s.charAt(1)!='|') ) throw new Exception( "Nesprávny formát údajov o doklade, pravdepodobne stará verzia Tangram Services" );
			
			info.categ = s.charAt( 0 );
			// The status uses the single-character overload of the same converter used for JSON
			// heads.
			info.status = RecSklDoc.statusFromStringSafeWithCheck( s.charAt( 2 ) );
			
			return info;

	}

	
	/**
	 * Reads the rows of one warehouse document; orderType is sent as its decimal text and decides
	 * the sort on the server side.
	 */
	public List<RecSklRow> readSklRows( DataSettings settings, String id, int orderType, AsyncTaskProgress progress )
			throws Exception
	{
	
		JsonReader jr = null;
		HttpURLConnection connection = null;
		
		try {

			progress.nextPhase();

			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "id", id );
			params.put( "orderType", Integer.toString( orderType ) );
			URL url = createUrl( settings, "tangram/collector/skl.rows", params );
			
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledky
			jr = RestClient.getJsonReader( connection );

			return readSklRowsFromJson( jr, progress );
		}
		finally {
			Utils.closeSafe( jr );
			RestClient.closeSafe( connection );
		}
		
	}

	/**
	 * Same envelope as the other list readers; each element becomes a RecSklRow.
	 */
	private List<RecSklRow> readSklRowsFromJson( JsonReader jr, AsyncTaskProgress progress )
			throws Exception
	{
			
		jr.beginObject();
		
			// riadky s polozkami
			jsonNextName( jr, "count" );
			int rowCount = jr.nextInt();
			progress.setMaxPosition( rowCount );
			List<RecSklRow> rows = new ArrayList<RecSklRow>( rowCount );
			if (rowCount>0) {
			
				jsonNextName( jr, "rows" );
				jr.beginArray();
				
				while (jr.hasNext()) {
					
					progress.nextPosition();
					
					rows.add( readSklRowFromJson( jr ) );
				}
				
				jr.endArray();
			}
			
		jr.endObject();
		
		return rows;
		
	}

	
	/**
	 * Builds one warehouse row, filling item details into the row's item object; id, store and
	 * code are required.
	 */
	private RecSklRow readSklRowFromJson( JsonReader jr )
			throws Exception
	{

		jr.beginObject();
		
		RecSklRow row = new RecSklRow();
		// The two quantities are collected first and handed over together after the object ends,
		// so their order in the JSON does not matter.
		String qr = null;
		String qz = null;

			while (jr.hasNext()) {

				String name = jr.nextName();
				String value = jr.nextString();
				
				// id ... id riadku
				// r ... poradove cislo riadku (rownum)
				// store ... kod predajne
				// code ... kod tovaru iditem
				// qr ... pozadovane mnozstvo quantityreq
				// qz ... zozbierane mnozstvo quantityzb
				// notice ... poznamka
				// e ... rozsirena hodnota
				// f ... vlajky
				// exp ... minimalna expiracia
				// name ... nazov tovaru
				// u ... nazov zakladnej merky
				// u1 ... nazov merky baleni 1
				// v1 ... kolkokrat je merka baleni 1 vacsia ako zakladna
				// u2 ... nazov merky baleni 2
				// v2 ... kolkokrat je merka baleni 2 vacsia ako zakladna
				// b ... hlavny ciarovy kod

				if ("id".equals( name ))
					row.id = value;
				else if ("r".equals( name ))
					row.rownum = Utils.intFromStr( value, 0 );
				else if ("store".equals( name ))
					row.store = value;
				else if ("code".equals( name ))
					row.item.id = value;
				else if ("qr".equals( name ))
					qr = value;
				else if ("qz".equals( name ))
					qz = value;
				else if ("notice".equals( name ))
					row.notice = value;
				else if ("e".equals( name ))
					row.extValue = value;
				else if ("f".equals( name ))
					row.item.flags = value;
				else if ("exp".equals( name ))
					row.minExpire = Utils.intFromStr( value, 0 );
				else if ("name".equals( name ))
					row.item.name = value;
				else if ("u".equals( name ))
					row.item.unit = value;
				else if ("u1".equals( name ))
					row.item.pckunit = value;
				else if ("v1".equals( name ))
					row.item.pckvalue = Utils.intFromStr( value, 0 );
				else if ("u2".equals( name ))
					row.item.palunit = value;
				else if ("v2".equals( name ))
					row.item.palvalue = Utils.intFromStr( value, 0 );
				else if ("b".equals( name ))
					row.item.barcode = value;
				
			}
		
		jr.endObject();

		checkNotNull( "id", row.id );
		checkNotNull( "store", row.store );
		checkNotNull( "code", row.item.id );
		
		// Both quantities are passed as raw strings, possibly null when a key was missing; their
		// conversion is left to RecSklRow.
		row.setQuantities( qr, qz );
		
		return row;
		
	}


	/**
	 * Reads the records already collected for one warehouse document.
	 */
	public List<RecRowZ> readSklRowsZ( DataSettings settings, String docId, AsyncTaskProgress progress )
			throws Exception
	{
	
		JsonReader jr = null;
		HttpURLConnection connection = null;
		
		try {
			
			progress.nextPhase();
			
			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "id", docId );
			URL url = createUrl( settings, "tangram/collector/skl.records", params );
			
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledky
			jr = RestClient.getJsonReader( connection );

			return readSklRowsZFromJson( jr, progress );
		
		}
		finally {
			Utils.closeSafe( jr );
			RestClient.closeSafe( connection );
		}
		
	}

	/**
	 * Same envelope as the other list readers; each element becomes a RecRowZ.
	 */
	private List<RecRowZ> readSklRowsZFromJson( JsonReader jr, AsyncTaskProgress progress )
			throws Exception
	{
			
		jr.beginObject();
		
			// riadky s polozkami
			jsonNextName( jr, "count" );
			int rowCount = jr.nextInt();
			progress.setMaxPosition( rowCount );
			List<RecRowZ> rows = new ArrayList<RecRowZ>( rowCount );
			if (rowCount>0) {
			
				jsonNextName( jr, "rows" );
				jr.beginArray();
				
				while (jr.hasNext()) {
					
					progress.nextPosition();
					
					rows.add( readSklRowZFromJson( jr ) );
				}
				
				jr.endArray();
			}
			
		jr.endObject();
		
		return rows;
		
	}


	/**
	 * Builds one collected record; dates are parsed leniently in the sense that a bad date becomes
	 * null, while a missing id or quantity throws.
	 */
	private RecRowZ readSklRowZFromJson( JsonReader jr )
			throws Exception
	{

		jr.beginObject();
		
		RecRowZ row = new RecRowZ();
		// Kept aside so it can be checked for null after the object ends and then stored through
		// setQuantityWithSign.
		BigDecimal qty = null;

			while (jr.hasNext()) {

				String name = jr.nextName();
				String value = jr.nextString();
				
				// id ... id zaznamu idz
				// quantity ... mnozstvo quantity
				// place ... kod miesta
				// batch ... sarza
				// made ... datum vyroby v tvare YYYY-MM-DD
				// expire ... expiracia v tvare YYYY-MM-DD
				// sscc ... SSCC
				// notice ... poznamka

				if ("id".equals( name ))
					row.id = value;
				else if ("quantity".equals( name ))
					qty = Utils.numFromStr( value );
				else if ("place".equals( name ))
					row.place = value;
				else if ("batch".equals( name ))
					row.batch = value;
				else if ("made".equals( name ))
					row.made = readJsonValueDate( value );
				else if ("expire".equals( name ))
					row.expire = readJsonValueDate( value );
				else if ("sscc".equals( name ))
					row.sscc = value;
				else if ("notice".equals( name ))
					row.notice = value;
				
			}
		
		jr.endObject();

		checkNotNull( "id", row.id );
		// A quantity text that Utils.numFromStr cannot turn into a number leaves qty null and is
		// reported as a missing field.
		checkNotNull( "quantity", qty );
		
		// The counterpart getQuantityWithSign is what createSklRowZXml sends back to the server.
		row.setQuantityWithSign( qty );
		
		return row;
		
	}


	/**
	 * Deletes every collected record of one document on the server; the OK check decides success.
	 */
	public void deleteSklRowsZ( DataSettings settings, String docId ) 
			throws Exception
	{
		
		HttpURLConnection connection = null;

		try {
			
			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "id", docId );
			URL url = createUrl( settings, "tangram/collector/skl.records.delete", params );
			
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledok
			readResultOk( connection, "RECORDS DELETE" );
		
		} 
		finally {
			RestClient.closeSafe( connection );
		}
		
	}

	/**
	 * Deletes a single collected record by its own id, not by the document id.
	 */
	public void deleteSklRowZ( DataSettings settings, String rowId ) 
			throws Exception
	{
		
		HttpURLConnection connection = null;

		try {
			
			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "id", rowId );
			URL url = createUrl( settings, "tangram/collector/skl.record.delete", params );
			
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledok
			readResultOk( connection, "RECORD DELETE" );
		
		} 
		finally {
			RestClient.closeSafe( connection );
		}
		
	}


	/**
	 * Lists the places an item can be taken from in one store, with quantities, batches and
	 * reservation percent.
	 */
	public List<RecPlaceOut> readPlacesOut( DataSettings settings, String store, String code, AsyncTaskProgress progress )
			throws Exception
	{
	
		JsonReader jr = null;
		HttpURLConnection connection = null;
		
		try {
			
			progress.nextPhase();
				
			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "store", store );
			params.put( "code", code );
			URL url = createUrl( settings, "tangram/collector/skl.places.out", params );
			
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledky
			jr = RestClient.getJsonReader( connection );

			return readPlacesOutFromJson( jr, progress );
		
		} 
		finally {
			Utils.closeSafe( jr );
			RestClient.closeSafe( connection );
		}

	}


	/**
	 * Same envelope as the other list readers; each element becomes a RecPlaceOut.
	 */
	private List<RecPlaceOut> readPlacesOutFromJson( JsonReader jr, AsyncTaskProgress progress )
			throws Exception
	{
			
		jr.beginObject();
		
			// riadky s polozkami
			jsonNextName( jr, "count" );
			int rowCount = jr.nextInt();
			progress.setMaxPosition( rowCount );
			List<RecPlaceOut> rows = new ArrayList<RecPlaceOut>( rowCount );
			if (rowCount>0) {
			
				jsonNextName( jr, "rows" );
				jr.beginArray();
				
				while (jr.hasNext()) {
					
					progress.nextPosition();
					
					rows.add( readPlaceOutFromJson( jr ) );
				}
				
				jr.endArray();
			}
			
		jr.endObject();
		
		return rows;
		
	}


	/**
	 * Builds one outgoing place; place code and quantity are required, dates that do not parse
	 * become null.
	 */
	private RecPlaceOut readPlaceOutFromJson( JsonReader jr )
			throws Exception
	{

		jr.beginObject();
		
		RecPlaceOut place = new RecPlaceOut();

			while (jr.hasNext()) {

				String name = jr.nextName();
				String value = jr.nextString();
				
				// place ... kod miesta
				// name ... nazov miesta
				// quantity ... mnozstvo v zakladnej merke
				// batch ... sarza
				// made ... datum vyroby
				// expire ... najblizsia expiracia
				// percent ... zodpovedajuce percento rezervacie

				if ("place".equals( name ))
					place.place = value;
				else
					if ("name".equals( name ))
						place.name = value;
					else
						if ("quantity".equals( name ))
							place.quantity = Utils.numFromStr( value );
						else
							if ("batch".equals( name ))
								place.batch = value;
							else
								if ("made".equals( name ))
									place.made = readJsonValueDate( value );
								else
									if ("expire".equals( name ))
										place.expire = readJsonValueDate( value );
									else
										if ("percent".equals( name ))
											place.percent = Utils.intFromStr( value, 0 );
				
			}
		
		jr.endObject();

		checkNotNull( "place", place.place );
		checkNotNull( "quantity", place.quantity );
		
		// Example: a percent of -1500 is stored as -999, while -999 and anything above it are kept
		// unchanged.
		if (place.percent < -999) place.percent = -999;  // nemalo by nastat nigdy, ak ano, plati max. zobrazenie -999%
		
		return place;
		
	}


	/**
	 * Lists the places an item can be put into in one store; each result carries place, name and
	 * quantity.
	 */
	public List<RecPlaceIn> readPlacesIn( DataSettings settings, String store, String code, AsyncTaskProgress progress )
			throws Exception
	{
	
		JsonReader jr = null;
		HttpURLConnection connection = null;
		
		try {
			
			progress.nextPhase();
				
			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "store", store );
			params.put( "code", code );
			URL url = createUrl( settings, "tangram/collector/skl.places.in", params );
			
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledky
			jr = RestClient.getJsonReader( connection );

			return readPlacesInFromJson( jr, progress );
		
		} 
		finally {
			Utils.closeSafe( jr );
			RestClient.closeSafe( connection );
		}

	}


	/**
	 * Same envelope as the other list readers; each element becomes a RecPlaceIn.
	 */
	private List<RecPlaceIn> readPlacesInFromJson( JsonReader jr, AsyncTaskProgress progress )
			throws Exception
	{
			
		jr.beginObject();
		
			// riadky s polozkami
			jsonNextName( jr, "count" );
			int rowCount = jr.nextInt();
			progress.setMaxPosition( rowCount );
			List<RecPlaceIn> rows = new ArrayList<RecPlaceIn>( rowCount );
			if (rowCount>0) {
			
				jsonNextName( jr, "rows" );
				jr.beginArray();
				
				while (jr.hasNext()) {
					
					progress.nextPosition();
					
					rows.add( readPlaceInFromJson( jr ) );
				}
				
				jr.endArray();
			}
			
		jr.endObject();
		
		return rows;
		
	}


	/**
	 * Builds one incoming place; place code and quantity are required.
	 */
	private RecPlaceIn readPlaceInFromJson( JsonReader jr )
			throws Exception
	{

		jr.beginObject();
		
		RecPlaceIn place = new RecPlaceIn();

			while (jr.hasNext()) {

				String name = jr.nextName();
				String value = jr.nextString();
				
				// place ... kod miesta
				// name ... nazov miesta
				// quantity ... mnozstvo v zakladnej merke

				if ("place".equals( name ))
					place.place = value;
				else
					if ("name".equals( name ))
						place.name = value;
					else
						if ("quantity".equals( name ))
							place.quantity = Utils.numFromStr( value );
				
			}
		
		jr.endObject();

		checkNotNull( "place", place.place );
		checkNotNull( "quantity", place.quantity );
		
		return place;
		
	}


	/**
	 * Lists free places in one store; the result reuses RecPlaceIn but fills only place and name,
	 * leaving quantity unset.
	 */
	public List<RecPlaceIn> readPlacesFree( DataSettings settings, String store, AsyncTaskProgress progress )
			throws Exception
	{
	
		JsonReader jr = null;
		HttpURLConnection connection = null;
		
		try {
			
			progress.nextPhase();
				
			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "store", store );
			URL url = createUrl( settings, "tangram/collector/skl.places.free", params );
			
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledky
			jr = RestClient.getJsonReader( connection );

			return readPlacesFreeFromJson( jr, progress );
		
		} 
		finally {
			Utils.closeSafe( jr );
			RestClient.closeSafe( connection );
		}

	}


	/**
	 * Same envelope as the other list readers, with the reduced free-place element reader.
	 */
	private List<RecPlaceIn> readPlacesFreeFromJson( JsonReader jr, AsyncTaskProgress progress )
			throws Exception
	{
			
		jr.beginObject();
		
			// riadky s polozkami
			jsonNextName( jr, "count" );
			int rowCount = jr.nextInt();
			progress.setMaxPosition( rowCount );
			List<RecPlaceIn> rows = new ArrayList<RecPlaceIn>( rowCount );
			if (rowCount>0) {
			
				jsonNextName( jr, "rows" );
				jr.beginArray();
				
				while (jr.hasNext()) {
					
					progress.nextPosition();
					
					rows.add( readPlaceFreeFromJson( jr ) );
				}
				
				jr.endArray();
			}
			
		jr.endObject();
		
		return rows;
		
	}


	/**
	 * Only place and name are read; any other key, including a quantity, is skipped.
	 */
	private RecPlaceIn readPlaceFreeFromJson( JsonReader jr )
			throws Exception
	{

		jr.beginObject();
		
		RecPlaceIn place = new RecPlaceIn();

			while (jr.hasNext()) {

				String name = jr.nextName();
				String value = jr.nextString();
				
				// place ... kod miesta
				// name ... nazov miesta

				if ("place".equals( name ))
					place.place = value;
				else
					if ("name".equals( name ))
						place.name = value;
				
			}
		
		jr.endObject();

		// Only the place code is required here; free places carry no quantity check.
		checkNotNull( "place", place.place );
		
		return place;
		
	}


	/**
	 * Lists the items stored at one place, with store, code, name, unit and quantity.
	 */
	public List<RecPlaceItem> readPlaceItems( DataSettings settings, String place, AsyncTaskProgress progress )
			throws Exception
	{
	
		JsonReader jr = null;
		HttpURLConnection connection = null;
		
		try {
			
			progress.nextPhase();
				
			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "place", place );
			URL url = createUrl( settings, "tangram/collector/skl.place.items", params );
			
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledky
			jr = RestClient.getJsonReader( connection );

			return readPlaceItemsFromJson( jr, progress );
		
		} 
		finally {
			Utils.closeSafe( jr );
			RestClient.closeSafe( connection );
		}

	}


	/**
	 * Same envelope as the other list readers; each element becomes a RecPlaceItem.
	 */
	private List<RecPlaceItem> readPlaceItemsFromJson( JsonReader jr, AsyncTaskProgress progress )
			throws Exception
	{
			
		jr.beginObject();
		
			// riadky s polozkami
			jsonNextName( jr, "count" );
			int rowCount = jr.nextInt();
			progress.setMaxPosition( rowCount );
			List<RecPlaceItem> rows = new ArrayList<RecPlaceItem>( rowCount );
			if (rowCount>0) {
			
				jsonNextName( jr, "rows" );
				jr.beginArray();
				
				while (jr.hasNext()) {
					
					progress.nextPosition();
					
					rows.add( readPlaceItemFromJson( jr ) );
				}
				
				jr.endArray();
			}
			
		jr.endObject();
		
		return rows;
		
	}


	/**
	 * Builds one item-at-place entry; store, code and quantity must all be present or the method
	 * throws.
	 */
	private RecPlaceItem readPlaceItemFromJson( JsonReader jr )
			throws Exception
	{

		jr.beginObject();
		
		RecPlaceItem item = new RecPlaceItem();

			while (jr.hasNext()) {

				String name = jr.nextName();
				String value = jr.nextString();
				
				// store ... kod predajne
				// code ... kod polozky
				// name ... nazov
				// unit ... merna jednotka
				// quantity ... mnozstvo 			

				if ("store".equals( name ))
					item.store = value;
				else
					if ("code".equals( name ))
						item.iditem = value;
					else
						if ("name".equals( name ))
							item.name = value;
						else
							if ("unit".equals( name ))
								item.unit = value;
							else
								if ("quantity".equals( name ))
									item.quantity = Utils.numFromStr( value );
				
			}
		
		jr.endObject();

		checkNotNull( "place", item.store );
		checkNotNull( "code", item.iditem );
		checkNotNull( "quantity", item.quantity );
		
		return item;
		
	}


	/**
	 * Posts one collected warehouse record as XML and returns the record ID the server assigns; an
	 * empty reply throws.
	 */
	public String sendSklRowZ( DataSettings settings, RecRowZ row )
			throws Exception
	{

		HttpURLConnection connection = null;
			
		try {
			// upload rozpracovaneho polozkoveho zaznamu skladovej polozky
			
			// vytvor ramcovy XML text
			byte[] data = createSklRowZXml( row );
			
			// vytvor URL pre volanie a pripoj sa na server
			URL url = createUrl( settings, "tangram/collector/skl.record.save" );
			connection = RestClient.openMethodPost( url, data );
			
			// precitaj vysledok, ID ulozeneho zaznamu
			String s = RestClient.getResultString( connection );
			// Any non-empty text is accepted as the ID without further checks.
			if (s.isEmpty()) throw new Exception( "Nebolo vrátené ID záznamu" );
			
			return s;
			
		} 
		finally {
			RestClient.closeSafe( connection );
		}
	
	}


	/**
	 * Serializes one collected record into a rec element; fields that are empty are left out.
	 */
	private byte[] createSklRowZXml( RecRowZ row )
			throws Exception
	{

		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        serializer.setOutput( bos, "UTF-8" );
        serializer.startDocument( "UTF-8", true ); 
        serializer.startTag( "", "rec" );
        
        // idr carries the row id and idz the record id; a new record without an id simply has no
        // idz element.
        writeXmlValueStr( serializer, "idr", row.idrow );
        writeXmlValueStr( serializer, "idz", row.id );
        writeXmlValueStr( serializer, "item", row.iditem );
        // The quantity is sent with its sign as returned by the row.
        writeXmlValueDecimal( serializer, "quantity", row.getQuantityWithSign() );
        writeXmlValueStr( serializer, "place", row.place );
        writeXmlValueStr( serializer, "batch", row.batch );
        writeXmlValueDate( serializer, "made", row.made );
        writeXmlValueDate( serializer, "expire", row.expire );
        writeXmlValueStr( serializer, "sscc", row.sscc );
        writeXmlValueStr( serializer, "notice", row.notice );
        
        serializer.endTag( "", "rec" );
        serializer.endDocument();
        
        return bos.toByteArray();
        
	}


	/**
	 * Lists the open stock-move documents; no filter is sent apart from the client parameter.
	 */
	public List<RecRsMoveDoc> readRsMoveDocs( DataSettings settings, AsyncTaskProgress progress )
			throws Exception
	{
	
		JsonReader jr = null;
		HttpURLConnection connection = null;
		
		try {
			
			progress.nextPhase();
				
			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			// The empty map still receives the client parameter inside createUrl.
			URL url = createUrl( settings, "tangram/collector/rsmove.docs", params );
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledky
			jr = RestClient.getJsonReader( connection );

			return readRsDocsFromJson( jr, progress );
		
		} 
		finally {
			Utils.closeSafe( jr );
			RestClient.closeSafe( connection );
		}

	}


	/**
	 * Same envelope as the other list readers; each element becomes a RecRsMoveDoc.
	 */
	private List<RecRsMoveDoc> readRsDocsFromJson( JsonReader jr, AsyncTaskProgress progress )
			throws Exception
	{
		
		jr.beginObject();
			
			// riadky s polozkami
			jsonNextName( jr, "count" );
			int rowCount = jr.nextInt();
			progress.setMaxPosition( rowCount );
			List<RecRsMoveDoc> rows = new ArrayList<RecRsMoveDoc>( rowCount );
			if (rowCount>0) {
			
				jsonNextName( jr, "rows" );
				jr.beginArray();
				
				while (jr.hasNext()) {
					
					progress.nextPosition();
					
					rows.add( readRsDocFromJson( jr ) );
				}
				
				jr.endArray();
			}
			
		jr.endObject();
		
		return rows;
	
	}
	
	
	/**
	 * Builds one move document head; id and doc are required, rowscount becomes an integer.
	 */
	private RecRsMoveDoc readRsDocFromJson( JsonReader jr )
			throws Exception
	{

		jr.beginObject();
		
		RecRsMoveDoc doc = new RecRsMoveDoc();

			while (jr.hasNext()) {

				String name = jr.nextName();
				String value = jr.nextString();
				
				// id ... id dokladu 		UUID
				// doc ... poradove cislo/znacka 
				// creator ... kod uzivatela, ktory vytvoril
				// rowscount ... pocet riadkov
				// notice ... poznamka
				
				if ("id".equals( name ))
					doc.id = value;
				else
					if ("doc".equals( name ))
						doc.doc = value;
					else
						if ("creator".equals( name ))
							doc.creator = value;
						else
							if ("notice".equals( name ))
								doc.notice = value;
							else
								if ("rowscount".equals( name ))
									doc.rowscount = Utils.intFromStr( value, 0 );
				
			}
		
		jr.endObject();

		checkNotNull( "id", doc.id );
		checkNotNull( "doc", doc.doc );
		
		return doc;
		
	}


	/**
	 * Reads the rows of one stock-move document, with orderType sent as its decimal text.
	 */
	public List<RecRsMoveRow> readRsMoveRows( DataSettings settings, String id, int orderType, AsyncTaskProgress progress )
			throws Exception
	{
	
		JsonReader jr = null;
		HttpURLConnection connection = null;
		
		try {

			progress.nextPhase();

			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "id", id );
			params.put( "orderType", Integer.toString( orderType ) );
			URL url = createUrl( settings, "tangram/collector/rsmove.rows", params );
			
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledky
			jr = RestClient.getJsonReader( connection );

			return readRsMoveRowsFromJson( jr, progress );
		}
		finally {
			Utils.closeSafe( jr );
			RestClient.closeSafe( connection );
		}
		
	}
	
	/**
	 * Same envelope as the other list readers; each element becomes a RecRsMoveRow.
	 */
	private List<RecRsMoveRow> readRsMoveRowsFromJson( JsonReader jr, AsyncTaskProgress progress )
			throws Exception
	{
			
		jr.beginObject();
		
			// riadky s polozkami
			jsonNextName( jr, "count" );
			int rowCount = jr.nextInt();
			progress.setMaxPosition( rowCount );
			List<RecRsMoveRow> rows = new ArrayList<RecRsMoveRow>( rowCount );
			if (rowCount>0) {
			
				jsonNextName( jr, "rows" );
				jr.beginArray();
				
				while (jr.hasNext()) {
					
					progress.nextPosition();
					
					rows.add( readRsMoveRowFromJson( jr ) );
				}
				
				jr.endArray();
			}
			
		jr.endObject();
		
		return rows;
		
	}

	
	/**
	 * Builds one move row with its item details; only id and quantity are required, so item code
	 * and places may be empty.
	 */
	private RecRsMoveRow readRsMoveRowFromJson( JsonReader jr )
			throws Exception
	{

		jr.beginObject();
		
		RecRsMoveRow row = new RecRsMoveRow();

			while (jr.hasNext()) {

				String name = jr.nextName();
				String value = jr.nextString();
				
				// id ... id zaznamu idz  			UUID
				// r ... poradove cislo zaznamu  	-
				// quantity ... mnozstvo 			hodnota
				// store ... kod predajne  			-
				// place_out ... miesto vyskladnenia
				// place_in ... miesto naskladnenia
				// batch ... sarza
				// made ... datum vyroby
				// expire ... expiracia nad danu sarzu
				// notice ... poznamka

				// code ... kod polozky
				// e ... rozsirena hodnota
				// f ... flags polozky
				// name ... nazov polozky
				// u ... zakladna merna jednotka
				// u1 ... 1. stupen baleni
				// v1 ... kolkokrat je 1. stupen vacsi ako zakladna mj
				// u2 ... 2. stupen baleni
				// v2 ... kolkokrat je 2. stupen vacsi ako zakladna mj
				
				if ("id".equals( name ))
					row.id = value;
				else
					if ("r".equals( name ))
						row.rownum = Utils.intFromStr( value, 0 );
					else
						if ("quantity".equals( name ))
							row.quantity = Utils.numFromStr( value );
						else
							if ("store".equals( name ))
								row.store = value;
							else
								if ("place_out".equals( name ))
									row.placeOut = value;
								else
									if ("place_in".equals( name ))
										row.placeIn = value;
									else
										if ("batch".equals( name ))
											row.batch = value;
										else
											if ("made".equals( name ))
												row.made = readJsonValueDate( value );
											else
												if ("expire".equals( name ))
													row.expire = readJsonValueDate( value );
												else
													if ("notice".equals( name ))
														row.notice = value;
													else
														if ("code".equals( name ))
															row.item.id = value;
														else
															if ("e".equals( name ))
																row.extValue = value;
															else
																if ("f".equals( name ))
																	row.item.flags = value;
																else
																	if ("name".equals( name ))
																		row.item.name = value;
																	else
																		if ("u".equals( name ))
																			row.item.unit = value;
																		else
																			if ("u1".equals( name ))
																				row.item.pckunit = value;
																			else
																				if ("v1".equals( name ))
																					row.item.pckvalue = Utils.intFromStr( value, 0 );
																				else
																					if ("u2".equals( name ))
																						row.item.palunit = value;
																					else
																						if ("v2".equals( name ))
																							row.item.palvalue = Utils.intFromStr( value, 0 );
				
			}
		
		jr.endObject();

		// A quantity that does not parse leaves the field null and fails this check.
		checkNotNull( "id", row.id );
		checkNotNull( "quantity", row.quantity );
		
		return row;
		
	}


	/**
	 * Sets the place on one move row on the server; the OK reply is the only success signal.
	 */
	public void updateRsMoveRow( DataSettings settings, String rowId, String place ) 
			throws Exception
	{
		
		HttpURLConnection connection = null;

		try {
			
			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "id", rowId );
			params.put( "place", place );
			URL url = createUrl( settings, "tangram/collector/rsmove.update.row", params );
			
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledok
			readResultOk( connection, "UPDATE ROWS RSMOVE" );
		
		} 
		finally {
			RestClient.closeSafe( connection );
		}
		
	}

	
	/**
	 * Asks the server to create an empty move document and returns its new ID; an empty reply
	 * throws.
	 */
	public String createRsMoveDoc( DataSettings settings )  
			throws Exception
	{

		HttpURLConnection connection = null;
			
		try {

			// vytvor URL pre volanie a pripoj sa na server
			URL url = createUrl( settings, "tangram/collector/rsmove.create.doc" );

			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledok, ID noveho dokladu docid
			String s = RestClient.getResultString( connection );
			if (s.isEmpty()) throw new Exception( "Nebolo vrátené ID vytvoreného dokladu" );
			
			return s;
		
		} 
		finally {
			RestClient.closeSafe( connection );
		}
		
	}
	
	
	/**
	 * Closes a move document on the server; a non-OK reply throws.
	 */
	public void finishRsMoveDoc( DataSettings settings, String docId )  
			throws Exception
	{

		HttpURLConnection connection = null;
			
		try {

			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "id", docId );
			URL url = createUrl( settings, "tangram/collector/rsmove.finish.doc", params );

			connection = RestClient.openMethodGet( url );
			
			// skontroluj vysledok
			readResultOk( connection, "FINISH DOC RS MOVE" );
		
		} 
		finally {
			RestClient.closeSafe( connection );
		}
		
	}
	
	
	/**
	 * Deletes a move document on the server; a non-OK reply throws.
	 */
	public void deleteRsMoveDoc( DataSettings settings, String docId )  
			throws Exception
	{

		HttpURLConnection connection = null;
			
		try {

			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "id", docId );
			URL url = createUrl( settings, "tangram/collector/rsmove.delete.doc", params );

			connection = RestClient.openMethodGet( url );
			
			// skontroluj vysledok
			readResultOk( connection, "DELETE DOC RS MOVE" );
		
		} 
		finally {
			RestClient.closeSafe( connection );
		}
		
	}

	
	/**
	 * Posts one move row as XML under the given document and returns the record ID the server
	 * assigns.
	 */
	public String sendRowRsMove( DataSettings settings, String docId, RecRsMoveRow row )  
			throws Exception
	{

		HttpURLConnection connection = null;
			
		try {
			
			// vytvor ramcovy XML text
			byte[] data = createRowMoveXml( docId, row );
			
			// vytvor URL pre volanie a pripoj sa na server
			URL url = createUrl( settings, "tangram/collector/rsmove.record.save" );
			connection = RestClient.openMethodPost( url, data );
			
			// precitaj vysledok, ID ulozeneho zaznamu
			String s = RestClient.getResultString( connection );
			if (s.isEmpty()) throw new Exception( "Nebolo vrátené ID záznamu" );
			
			return s;
			
		} 
		finally {
			RestClient.closeSafe( connection );
		}
	
	}

	
	/**
	 * Serializes one move row into a rec element; the document id is taken from the caller, not
	 * from the row.
	 */
	private byte[] createRowMoveXml( String rsheadId, RecRsMoveRow row )
			throws Exception
	{

		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        serializer.setOutput( bos, "UTF-8" );
        serializer.startDocument( "UTF-8", true ); 
        serializer.startTag( "", "rec" );
        
        // idh, idz, item, quantity, place_out, place_in, batch, made, expire, notice
        
        writeXmlValueStr( serializer, "idh", rsheadId );
        writeXmlValueStr( serializer, "idz", row.id );
        writeXmlValueStr( serializer, "item", row.item.id );
        // The quantity goes out through toPlainString, so it never appears in exponent notation.
        writeXmlValueDecimal( serializer, "quantity", row.quantity );
        writeXmlValueStr( serializer, "place_out", row.placeOut );
        writeXmlValueStr( serializer, "place_in", row.placeIn );
        writeXmlValueStr( serializer, "batch", row.batch );
        writeXmlValueDate( serializer, "made", row.made );
        writeXmlValueDate( serializer, "expire", row.expire );
        writeXmlValueStr( serializer, "notice", row.notice );
        
        serializer.endTag( "", "rec" );
        serializer.endDocument();
        
        return bos.toByteArray();
        
	}


	/**
	 * Reads serial-number documents filtered by snfilter, sent as its decimal text.
	 */
	public List<RecSnDoc> readSnDocs( DataSettings settings, int snfilter, AsyncTaskProgress progress )
			throws Exception
	{
	
		JsonReader jr = null;
		HttpURLConnection connection = null;
		
		try {
			
			progress.nextPhase();
			
			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "snfilter", Integer.toString( snfilter ) );
			URL url = createUrl( settings, "tangram/collector/sn.docs", params );
			
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledky
			jr = RestClient.getJsonReader( connection );

			return readSnDocsFromJson( jr, progress );
		
		} 
		finally {
			Utils.closeSafe( jr );
			RestClient.closeSafe( connection );
		}
		
	}

	/**
	 * Same envelope as the other list readers; each element becomes a RecSnDoc.
	 */
	private List<RecSnDoc> readSnDocsFromJson( JsonReader jr, AsyncTaskProgress progress )
			throws Exception
	{
			
		jr.beginObject();
			
			// riadky s hlavickami dokladov
			jsonNextName( jr, "count" );
			int rowCount = jr.nextInt();
			progress.setMaxPosition( rowCount );
			List<RecSnDoc> docs = new ArrayList<RecSnDoc>( rowCount );
			if (rowCount>0) {
			
				jsonNextName( jr, "rows" );
				jr.beginArray();
				
				while (jr.hasNext()) {
					
					progress.nextPosition();
					
					docs.add( readSnDocFromJson( jr ) );
				}
				
				jr.endArray();
			}
			
		jr.endObject();
		
		return docs;
		
	}

	
	/**
	 * Builds one serial-number document head with its total and assigned counts; id and doc are
	 * required.
	 */
	private RecSnDoc readSnDocFromJson( JsonReader jr )
			throws Exception
	{

		jr.beginObject();
		
		RecSnDoc head = new RecSnDoc();

			while (jr.hasNext()) {

				String name = jr.nextName();
				String value = jr.nextString();
				
				// id ... id dokladu docid
				// doc ... cislo dokladu
				// notice ... poznamka
				// qt ... pocet rozlisovanych polozok
				// qa ... pocet priradenych SN
				
				if ("id".equals( name ))
					head.id = value;
				else
					if ("doc".equals( name ))
						head.doc = value;
					else
						if ("notice".equals( name ))
							head.notice = value;
				else
					if ("qt".equals( name ))
						head.quantityTotal = Utils.intFromStr( value, 0 );
					else
						if ("qa".equals( name ))
							head.quantityAssigned = Utils.intFromStr( value, 0 );
				
			}
		
		jr.endObject();

		checkNotNull( "id", head.id );
		checkNotNull( "doc", head.doc );
		
		return head;
		
	}


	/**
	 * Reads the rows of one serial-number document, with orderType sent as its decimal text.
	 */
	public List<RecSnRow> readSnRows( DataSettings settings, String docId, int orderType, AsyncTaskProgress progress )
			throws Exception
	{
	
		JsonReader jr = null;
		HttpURLConnection connection = null;
		
		try {
			
			progress.nextPhase();
			
			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "id", docId );
			params.put( "orderType", Integer.toString( orderType ) );
			URL url = createUrl( settings, "tangram/collector/sn.rows", params );
			
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledky
			jr = RestClient.getJsonReader( connection );

			return readSnRowsFromJson( jr, progress );
		
		} 
		finally {
			Utils.closeSafe( jr );
			RestClient.closeSafe( connection );
		}
		
	}

	/**
	 * Same envelope as the other list readers; each element becomes a RecSnRow.
	 */
	private List<RecSnRow> readSnRowsFromJson( JsonReader jr, AsyncTaskProgress progress )
			throws Exception
	{
			
		jr.beginObject();
			
			// riadky s polozkami
			jsonNextName( jr, "count" );
			int rowCount = jr.nextInt();
			progress.setMaxPosition( rowCount );
			List<RecSnRow> rows = new ArrayList<RecSnRow>( rowCount );
			if (rowCount>0) {
			
				jsonNextName( jr, "rows" );
				jr.beginArray();
				
				while (jr.hasNext()) {
					
					progress.nextPosition();
					
					rows.add( readSnRowFromJson( jr ) );
				}
				
				jr.endArray();
			}
			
		jr.endObject();
		
		return rows;
		
	}

	
	/**
	 * Builds one serial-number row; only the item code is required, counts default through
	 * Utils.intFromStr.
	 */
	private RecSnRow readSnRowFromJson( JsonReader jr )
			throws Exception
	{

		jr.beginObject();
		
		RecSnRow row = new RecSnRow();

			while (jr.hasNext()) {

				String name = jr.nextName();
				String value = jr.nextString();
				
				// code ... kod polozky
				// name ... nazov
				// qt ... pozadovane mnozstvo quantity
				// qa ... uz priradene mnozstvo quantity
				// pv ... retazec pv polozky
				
				if ("code".equals( name ))
					row.code = value;
				else
					if ("name".equals( name ))
						row.name = value;
					else
						if ("qt".equals( name ))
							row.quantityTotal = Utils.intFromStr( value, 0 );
						else
							if ("qa".equals( name ))
								row.quantityAssigned = Utils.intFromStr( value, 0 );
				else
					if ("pv".equals( name ))
						row.pv = value;
				
			}
		
		jr.endObject();

		checkNotNull( "code", row.code );

		return row;
		
	}


	/**
	 * Lists the serial numbers already assigned to one item of a document, identified by document
	 * id, item code and pv.
	 */
	public List<String> readSnList( DataSettings settings, String docId, String code, String pv, AsyncTaskProgress progress )
			throws Exception
	{
	
		JsonReader jr = null;
		HttpURLConnection connection = null;
		
		try {
			
			progress.nextPhase();
			
			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "id", docId );
			params.put( "code", code );
			params.put( "pv", pv );
			URL url = createUrl( settings, "tangram/collector/sn.list", params );
			
			connection = RestClient.openMethodGet( url );
			
			// precitaj vysledky
			jr = RestClient.getJsonReader( connection );

			return readSnListFromJson( jr, progress );
		
		} 
		finally {
			Utils.closeSafe( jr );
			RestClient.closeSafe( connection );
		}
		
	}

	/**
	 * Same envelope as the other list readers, but each element is reduced to its sn string.
	 */
	private List<String> readSnListFromJson( JsonReader jr, AsyncTaskProgress progress )
			throws Exception
	{
			
		jr.beginObject();
			
			// riadky so seriovymi cislami
			jsonNextName( jr, "count" );
			int rowCount = jr.nextInt();
			progress.setMaxPosition( rowCount );
			List<String> SNs = new ArrayList<String>( rowCount );
			if (rowCount>0) {
			
				jsonNextName( jr, "rows" );
				jr.beginArray();
				
				while (jr.hasNext()) {
					
					progress.nextPosition();
					
					String sn = readSnFromJson( jr );
					if (sn!=null) SNs.add( sn );
				}
				
				jr.endArray();
			}
			
		jr.endObject();
		
		return SNs;
		
	}

	/**
	 * Reads one object and keeps only the sn key; an element without a non-empty sn throws and
	 * aborts the list.
	 */
	private String readSnFromJson( JsonReader jr )
			throws Exception
	{
		String result = null;

		jr.beginObject();
		
			while (jr.hasNext()) {

				String name = jr.nextName();
				String value = jr.nextString();
				
				// sn ... priradene SN pouzitej pre danu polozku v tomto doklade
				
				if ("sn".equals( name ))
					result = value;
				
			}
		
		jr.endObject();

		checkNotNull( "sn", result );
		
		return result;
		
	}


	/**
	 * Attaches a serial number to an item of a document; the server must answer with a non-empty
	 * row ID, which is checked but not returned.
	 */
	public void attachSn( DataSettings settings, String docId, String docnum, String code, String pv, String sn )  
			throws Exception
	{

		HttpURLConnection connection = null;
		
		try {

			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "id", docId );
			params.put( "doc", docnum );
			params.put( "code", code );
			params.put( "pv", pv );
			params.put( "sn", sn );
			
			URL url = createUrl( settings, "tangram/collector/sn.attach", params );
			
			connection = RestClient.openMethodGet( url );
			
			// vysledkom ma byt ID noveho riadku
			String res = RestClient.getResultString( connection );
			// An empty reply is the only failure detected; any non-empty text counts as success.
			if (res.isEmpty()) throw new Exception( "Nebolo vrátené ID záznamu" );
			
		}
		finally {
			RestClient.closeSafe( connection );
		}
	
	}


	/**
	 * Removes a serial number from an item of a document; unlike attachSn it expects a plain OK
	 * reply.
	 */
	public void detachSn( DataSettings settings, String docId, String code, String pv, String sn )  
			throws Exception
	{

		HttpURLConnection connection = null;
		
		try {

			// vytvor URL pre volanie a pripoj sa na server
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "id", docId );
			params.put( "code", code );
			params.put( "pv", pv );
			params.put( "sn", sn );
			
			URL url = createUrl( settings, "tangram/collector/sn.detach", params );
			
			connection = RestClient.openMethodGet( url );
			
			readResultOk( connection, "SN DETACH" );
		}
		finally {
			RestClient.closeSafe( connection );
		}
	
	}


	/**
	 * Central writer for every XML field: it writes an element only for a non-empty value, so null
	 * and empty strings both produce no element.
	 */
	private void writeXmlValueStr( XmlSerializer serializer, String name, String value ) 
			throws Exception
	{
	
		if (Utils.isEmpty( value )) return;
		
		serializer.startTag( "", name );
        serializer.text( value );
        serializer.endTag( "", name );
		
	}

	/**
	 * Integers always produce an element because their text is never empty.
	 */
	private void writeXmlValueInt( XmlSerializer serializer, String name, int value ) 
			throws Exception
	{
		writeXmlValueStr( serializer, name, Integer.toString( value ) );
	}

	private void writeXmlValueDecimal( XmlSerializer serializer, String name, BigDecimal value ) 
			throws Exception
	{
		// Example: a value equal to 1E+3 is written as 1000; a null value writes nothing.
		writeXmlValueStr( serializer, name, ( value==null ) ? null : value.toPlainString() );
	}

	/**
	 * The formatted text passes through writeXmlValueStr, so an empty result writes no element.
	 */
	private void writeXmlValueDate( XmlSerializer serializer, String name, Date date )
			throws Exception
	{
		writeXmlValueStr( serializer, name, Utils.dateToStr( date, sdfDateXmlJson ) );
	}


	/**
	 * Turns a year-month-day string into a Date; empty input and text that fails strict parsing
	 * both give null instead of an error.
	 */
	private Date readJsonValueDate( String value )
			throws Exception
	{
		if (Utils.isEmpty( value )) return null;

		Date res = null;
		try {
			// Uses the shared non-lenient formatter, so out-of-range parts are rejected rather
			// than rolled over.
			res = sdfDateXmlJson.parse( value );
		} catch ( Throwable e ) {
			// neplatny datum sa ignoruje
		}
		
		return res;
	}


	/**
	 * Throws for null and for empty strings alike, so an empty JSON value counts as missing.
	 */
	private void checkNotNull( String name, String value )
			throws Exception
	{
		if (Utils.isEmpty( value )) throw new Exception( "Povinné pole "+name+" nemá žiadnu hodnotu" );
	}

	/**
	 * Numbers are only checked for null; a zero quantity passes.
	 */
	private void checkNotNull( String name, BigDecimal value )
			throws Exception
	{
		if (value==null) throw new Exception( "Povinné pole "+name+" nemá žiadnu hodnotu" );
	}
	
}
