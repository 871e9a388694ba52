/*
 * Builds a Lucene full-text index of shop items and payment providers at startup, then answers
 * fuzzy and prefix searches and completion suggestions from it. preStartModule looks up the
 * collaborating services and reserves a progress step. startModule then rebuilds the index from
 * scratch: it pages every shop item into a fresh writer, adds the providers and closes the writer.
 * It then opens a reader, a searcher and a weighted FST completion lookup over the finished index.
 * Once the rebuild path has run, the writer field is null, so later indexShopItem and
 * deleteShopItem calls change nothing. Search results come back as SearchHit values carrying
 * document type, id, category and score.
 */
package net.garvetra.tso.core;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedList;
import java.util.Locale;
import java.util.List;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.pays.XmlProvider;
import net.garvetra.tso.core.ShopManager.Sorting;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.shop.FilterRangedValue;
import net.garvetra.tso.dto.DtoShopItemDetails;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleDocValuesField;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.PositiveScoresOnlyCollector;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortField.Type;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocsCollector;
import org.apache.lucene.search.TopFieldCollector;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.spell.LuceneDictionary;
import org.apache.lucene.search.suggest.Lookup;
import org.apache.lucene.search.suggest.Lookup.LookupResult;
import org.apache.lucene.search.suggest.document.SuggestIndexSearcher;
import org.apache.lucene.search.suggest.fst.WFSTCompletionLookup;
import org.apache.lucene.store.FSDirectory;

public class SearchManager implements AppModule {

	/**
	 * The index lives in an "index" subdirectory of the application home path.
	 */
	private File indexDir = new File(Main.homePath,"index");
	/**
	 * Non-null only while startModule is rebuilding; indexShopItem and deleteShopItem check it and
	 * return early when it is null.
	 */
	private IndexWriter indexWriter;
	private ShopManager shopManager;
	private CurrencyManager currencyManager;
	private IndexSearcher searcher;
	private SuggestIndexSearcher suggester;
	private MultiFieldQueryParser queryParser;
	/**
	 * Opened once in startModule over the committed index, so the searcher sees a fixed snapshot
	 * of the index.
	 */
	private DirectoryReader indexReader;
	/**
	 * Completion data built from the terms of the name field; it stays null if opening the index
	 * failed, and suggest checks for that.
	 */
	private Lookup lookup;
	private StandardAnalyzer analyzer;
	private ContentManager contentManager;
	// document fields
	public static final int DOC_TYPE_SHOP = 1;
	public static final int DOC_TYPE_PROVIDER = 2;

	public static final String FIELD_ITEM_ID = "id";
	public static final String FIELD_ACTIVE = "active";
	public static final String FIELD_CATEGORY = "category";
	public static final String FIELD_PRICE = "price";
	/**
	 * Indexed as a DoubleField so range filters work on it, while FIELD_PRICE holds the same value
	 * as doc values for sorting; provider documents lack this field.
	 */
	public static final String FIELD_PRICE_4_FILTER = "price_filter";
	public static final String FIELD_ITEM_TYPE = "type";
	public static final String FIELD_ITEM_NAME = "name";
	public static final String FIELD_ITEM_NAME_SUGGEST = "name_suggest";
	public static final String FIELD_ITEM_DESCRIPTION = "description";
	public static final String FIELD_ITEM_ARTICLE = "article";
	public static final String FIELD_ITEM_BARCODES = "barcodes";
	public static final String FIELD_POPULARITY = "popularity";

	@Override
	public void preStartModule() {
		if (indexDir.exists()) {
			// TODO: try to open
			// TODO: detect changes and if any - re-index
		}
		// A null writer means startModule will rebuild, so one progress step is reserved here; it
		// is consumed by stepIt after indexing.
		if (indexWriter == null) {
			Main.findService(ProgressWindow.class).addSteps(1);
		}
		shopManager = Main.findService(ShopManager.class);
		currencyManager = Main.findService(CurrencyManager.class);
		contentManager = Main.findService(ContentManager.class);
	}

	@Override
	public void startModule() throws ConfigurationException {
		// The same analyzer feeds the writer, the query parser, the suggester and the query
		// tokenization in search, so indexed and queried terms are analyzed alike.
		analyzer = new StandardAnalyzer();
		IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
		if (indexWriter == null) {
			// если не смогли проверить или не актуально - индексируем вновь
			Main.findService(ProgressWindow.class).setProgressText("Индексация...");
			Main.logger.info("Search index not found re-indexing...");
			// CREATE replaces any index already in the directory.
			iwc.setOpenMode(OpenMode.CREATE);
			
			// Item paging is 0-based and moves on by the size of each page; with pages of 100, 100
			// and 37 and then an empty one, from goes 0, 100, 200, 237.
			int from = 0;
			try {
				indexWriter = new IndexWriter(FSDirectory.open(indexDir.toPath()), iwc);
			} catch (IOException e) {
				throw new ConfigurationException("Error creating index directory");
			}
			
			List<DtoShopItemDetails> items;
			try {
				do {
					// Pages hold up to 100 items; the loop stops at the first empty page.
					items = shopManager.getAllItems(from, 100);
					from += items.size();
					for (DtoShopItemDetails item : items) {
						// Every item is indexed as active, with popularity as pros minus cons,
						// e.g. 12 pros and 3 cons give 9; update is false, so documents are
						// appended.
						indexShopItem(item.getOfferId(),
								item.getShopOfferId(),
								item.getCategory(),
								item.getName(),
								true,
								item.getPrice(),
								Currency.getInstance(item.getCurrency()),
								item.getVotesPros()-item.getVotesCons(),
								item.getDescription(),
								shopManager.getItemBarcodes(item), false);
					}
				} while (!items.isEmpty());
				// Providers are written into the same writer before close, so they are committed
				// together with the shop items.
				indexProviders(contentManager.getProvidersCatalog().getProviders());
				indexWriter.close();
				// from counts shop items only; provider documents are not included.
				Main.logger.info("Shop items re-indexed. Total {} documends found", from);
			} catch (IOException e) {
				Main.logger.error("Error indexing shop items", e);
				try {
					// Rollback discards the documents added since the writer opened, so nothing
					// from the failed run is committed.
					indexWriter.rollback();
				} catch (IOException ex) {
				}
			}
			
			// Cleared on both success and failure, which turns later indexing calls into no-ops.
			indexWriter = null;
			Main.findService(ProgressWindow.class).stepIt();
		} else {
			try {
				indexWriter.close();
			} catch (IOException ex) {
			}
		}
		try {
			// If no index was ever committed, opening the reader throws an IOException; searcher
			// and lookup then stay null and search and suggest return empty lists.
			FSDirectory dir = FSDirectory.open(indexDir.toPath());
			indexReader = DirectoryReader.open(dir);
			searcher = new IndexSearcher(indexReader);
			queryParser = new MultiFieldQueryParser(new String[] {FIELD_ITEM_NAME,FIELD_ITEM_DESCRIPTION}, analyzer);

			suggester = new SuggestIndexSearcher(indexReader, analyzer);
			LuceneDictionary dictionary = new LuceneDictionary(indexReader, FIELD_ITEM_NAME);
			
			// The true argument asks the lookup to rank an exact match of the typed key first.
			lookup =  new WFSTCompletionLookup(true);
			lookup.build(dictionary);

		} catch (IOException ex) {
			Main.logger.error("Error reading index", ex);
		}
	}

	/**
	 * Removes all existing provider documents (type 2), then adds one document for each provider
	 * in the content manager's catalog.
	 */
	private void indexProviders(List<XmlProvider> providers) throws IOException {
		indexWriter.deleteDocuments(
				NumericRangeQuery.newIntRange(FIELD_ITEM_TYPE, DOC_TYPE_PROVIDER, DOC_TYPE_PROVIDER, true, true));
		for (XmlProvider p : contentManager.getProvidersCatalog().getProviders()) {
			@SuppressWarnings("deprecation") // не используем локаль
			StringBuilder short_names = new StringBuilder();
			// All localized short names are joined with newlines into the name field; the full
			// names go into the unstored description field in the same way.
			for (String s : TextResources.getPaysAllStrings("provider." + p.getId() + ".short").values()) {
				short_names.append(s).append('\n');
			}
			StringBuilder full_names = new StringBuilder();
			for (String s : TextResources.getPaysAllStrings("provider." + p.getId() + ".full").values()) {
				full_names.append(s).append('\n');
			}
			Document doc = new Document();
			doc.add(new TextField(FIELD_ITEM_ID, Integer.toString(p.getId()), Field.Store.YES));
			// The category holds the group id as a decimal string, e.g. 7 gives "7".
			doc.add(new TextField(FIELD_CATEGORY, normalizeGroupId(p.getGroupId()), Field.Store.YES));
			doc.add(new TextField(FIELD_ITEM_NAME, short_names.toString(), Field.Store.YES));
			doc.add(new IntField(FIELD_ITEM_TYPE, DOC_TYPE_PROVIDER, Field.Store.YES));
			doc.add(new IntField(FIELD_ACTIVE, p.isEnabled()? 1 : 0, Field.Store.NO));
			doc.add(new TextField(FIELD_ITEM_DESCRIPTION, full_names.toString(), Field.Store.NO));
			// Provider documents get zero popularity and zero price doc values; since they carry
			// no FIELD_PRICE_4_FILTER, any price range filter excludes them.
			doc.add(new NumericDocValuesField(FIELD_POPULARITY, 0));
			doc.add(new DoubleDocValuesField(FIELD_PRICE, 0));
			indexWriter.addDocument(doc);
		}
	}
	
	/**
	 * Return category as is (as it is supposed to be one numeric word)
	 */
	public static String normalizeGroupId(int groupId) {
		return Integer.toString(groupId);
	}

	/**
	 * Inverse of normalizeGroupId; non-numeric text makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public static int unNormalizeGroupId(String groupTextId) {
		return Integer.parseInt(groupTextId);
	}
	
	/**
	 * Replace ';' characters with 'x' and strip the ending one to match search
	 */
	public static String normalizeCategory(String category) {
		// Example: "12;34;" becomes "12x34x" and then "12x34"; null gives "".
		if (category==null) return "";
		category = category.replace(';', 'x'); // разбиение полей идет по пробелам, заменяем ';' на 'x'
		if (category.endsWith("x"))
			category = category.substring(0, category.length() - 1);
		return category;
	}

	/**
	 * Restore ';' characters replaced by normalizeCategory function
	 */
	public static String unNormalizeCategory(String category) {
		if (category==null) return "";
		// Every 'x' becomes ';', e.g. "12x34" gives "12;34"; the trailing separator dropped by
		// normalizeCategory is not restored.
		return category.replace('x', ';');
	}
	
	public void indexShopItem(String offerId,
			String article,
			String category,
			String name,
			boolean active,
			BigDecimal price,
			Currency currency,
			int popularity,
			String description,
			List<String> barcodes,
			boolean update) throws IOException
	{
		
		// Does nothing unless the writer is open, which only happens during the rebuild in
		// startModule.
		if (indexWriter==null) return;
		
		Document doc = new Document();
		doc.add(new TextField(FIELD_ITEM_ID, offerId, Field.Store.YES));
		doc.add(new TextField(FIELD_CATEGORY, normalizeCategory(category), Field.Store.YES));
		doc.add(new TextField(FIELD_ITEM_NAME, name, Field.Store.YES));
		doc.add(new IntField(FIELD_ITEM_TYPE, DOC_TYPE_SHOP, Field.Store.YES));
		doc.add(new IntField(FIELD_ACTIVE, active? 1:0, Field.Store.NO));
		// Price is converted into the main currency and stored both as sortable doc values and as
		// a filterable, stored double.
		doc.add(new DoubleDocValuesField(FIELD_PRICE, currencyManager.convert(currency, currencyManager.getMainCurrency(), price).doubleValue()));
		doc.add(new DoubleField(FIELD_PRICE_4_FILTER, currencyManager.convert(currency, currencyManager.getMainCurrency(), price).doubleValue(), Field.Store.YES));
		NumericDocValuesField popField = new NumericDocValuesField(FIELD_POPULARITY,popularity);
		doc.add(popField);
		doc.add(new TextField(FIELD_ITEM_DESCRIPTION, description!=null ? description : "", Field.Store.NO));
		if (article != null)
			article = article.replaceAll("\\W", "");
		doc.add(new TextField(FIELD_ITEM_ARTICLE, article!=null ? article : "", Field.Store.NO));
		// Barcodes are joined with single spaces, e.g. ["111","222"] gives "111 222"; a null list
		// gives "".
		String barcodesCombined = "";
		if (barcodes != null) {
			for (String b : barcodes) {
				if (!barcodesCombined.isEmpty())
					barcodesCombined += ' ';
				barcodesCombined += b;
			}
		}
		doc.add(new TextField(FIELD_ITEM_BARCODES, barcodesCombined, Field.Store.NO));
		
		if (update) {
			// The term text is the type number followed by the offer id, e.g. 1 and "57" give
			// "157".
			indexWriter.updateDocument(new Term(FIELD_ITEM_ID, DOC_TYPE_SHOP+offerId), doc);
		} else {
			indexWriter.addDocument(doc);
		}
	}

	public void deleteShopItem(int offerId) throws IOException {
		// No-op once the writer is closed and cleared.
		if (indexWriter==null) return;
		indexWriter.deleteDocuments(new Term(FIELD_ITEM_ID, DOC_TYPE_SHOP+Integer.toString(offerId)));
	}
	
	@Override
	public void stopModule() {
		try {
			// Only a writer left open by an unfinished rebuild is closed here.
			if (indexWriter!=null)
				indexWriter.close();
		} catch (IOException e) {
			Main.logger.warn("Error closing index files");
		}
	}
	
	/**
	 * Completes only the last whitespace-separated token and keeps the earlier tokens unchanged.
	 * For example, "red sho" with completions "shoes" and "short" returns "red shoes" and "red
	 * short". With no completions it returns the input once, with runs of whitespace collapsed to
	 * single spaces. An IOException is logged and the list gathered so far is returned.
	 */
	public List<String> suggest(String search, int limit) {
		List<String> results = new ArrayList<>();
		search = search.trim();
		String[] tokens = search.split("\\s+");
		if (tokens==null) return results;
		if (lookup==null) return results;
		try {
			// rewrite last token
			List<LookupResult> lookups = lookup.lookup(tokens[tokens.length-1], false, limit);
			
			StringBuilder res = new StringBuilder();
			if (lookups.isEmpty()) {
				for (int i=0; i < tokens.length; i++) {
					res.append(tokens[i]).append(' ');
				}
				results.add(res.toString().trim()); // add original
			} else {
				for (LookupResult r : lookups) {
					res.setLength(0);
					for (int i=0; i < tokens.length-1; i++) {
						res.append(tokens[i]).append(' ');
					}
					res.append(r.key);
					results.add(res.toString());
				}
			} 
		} catch (IOException e1) {
			Main.logger.warn("Search suggestion error while searching for '"+search+"'",e1);
		}
		return results;
	}
	
	/**
	 * Combines SHOULD clauses for each analyzed token, plus barcode and article matches, with
	 * FILTER clauses for category, type and price. It returns at most 500 hits with a positive
	 * score. Any exception is logged and ends the call, returning the hits collected up to that
	 * point, possibly none.
	 */
	public List<SearchHit> search(String search,
			HitType type,
			String category,
			Sorting sorting,
			FilterRangedValue priceRange)
	{
		LinkedList<SearchHit> results = new LinkedList<>();
		if (searcher==null) return results;
		BooleanQuery query = new BooleanQuery();
		try {
			try (TokenStream tokens = analyzer.tokenStream(null, search)) {
				CharTermAttribute charterm = tokens.addAttribute(CharTermAttribute.class);
				tokens.reset();
				// The first pass runs before incrementToken, when the term is still empty, so the
				// length check skips it; each real token is then handled after being advanced to.
				do {
					// Terms longer than 2 characters match fuzzily: names allow 2 edits after a
					// 1-character fixed prefix, descriptions allow 1 edit after a 2-character
					// prefix. Shorter terms such as "tv" become prefix queries instead.
					if (charterm.length()>2) {
						query.add(new BooleanClause(new FuzzyQuery(new Term(FIELD_ITEM_NAME,charterm.toString()), 2, 1), Occur.SHOULD));
						query.add(new BooleanClause(new FuzzyQuery(new Term(FIELD_ITEM_DESCRIPTION, charterm.toString()), 1, 2), Occur.SHOULD));
					} else if (charterm.length()>0) {
						query.add(new BooleanClause(new PrefixQuery(new Term(FIELD_ITEM_NAME, charterm.toString())), Occur.SHOULD));
						query.add(new BooleanClause(new PrefixQuery(new Term(FIELD_ITEM_DESCRIPTION, charterm.toString())), Occur.SHOULD));
					}
				} while (tokens.incrementToken());
				tokens.end();
				// All-digit input also adds an exact barcode term, boosted 3 times.
				if (search.trim().matches("\\d+")) { // barcode
					TermQuery barcodeQuery = new TermQuery(new Term(FIELD_ITEM_BARCODES, search.trim()));
					barcodeQuery.setBoost(3);
					query.add(new BooleanClause(barcodeQuery, Occur.SHOULD));
				}
				// Input made of word characters and hyphens adds an article term, stripped and
				// lowercased like the indexed article, e.g. "AB-12" gives "ab12"; all-digit input
				// matches this rule too.
				if (search.trim().matches("[\\w\\-]+")) { // article
					TermQuery articleQuery = new TermQuery(new Term(FIELD_ITEM_ARTICLE, search.replaceAll("\\W", "").toLowerCase(Locale.ROOT)));
					articleQuery.setBoost(3);
					query.add(new BooleanClause(articleQuery, Occur.SHOULD));
				}
			}
			if (category!=null) {
				// FILTER clauses restrict matches without adding to the score.
				query.add(new BooleanClause(new TermQuery(new Term(FIELD_CATEGORY, normalizeCategory(category))), Occur.FILTER));
			}
			if (type!=null) {
				query.add(new BooleanClause(
						NumericRangeQuery.newIntRange(FIELD_ITEM_TYPE, type.intType, type.intType, true, true),
						Occur.FILTER));
			}
			if (priceRange!=null && (priceRange.getMin()!=null || priceRange.getMax()!=null)) {
				// A missing bound becomes 0 or Double.MAX_VALUE, and both ends are inclusive.
				query.add(new BooleanClause(NumericRangeQuery.newDoubleRange(FIELD_PRICE_4_FILTER,
						(priceRange.getMin()!=null ? priceRange.getMin().doubleValue() : 0),
						(priceRange.getMax()!=null ? priceRange.getMax().doubleValue() : Double.MAX_VALUE), true, true),
						Occur.FILTER));
			}
			Main.logger.debug("Searching for {}...",query);

			Sort sort = Sort.RELEVANCE;
			// Price sorts ascending; popularity sorts descending because the reverse flag is true.
			if (sorting == Sorting.price)
				sort = new Sort(new SortField(FIELD_PRICE, Type.LONG));
			else if (sorting == Sorting.popularity)
				sort = new Sort(new SortField(FIELD_POPULARITY, Type.INT, true));
			TopDocsCollector<?> collector = (sort == Sort.RELEVANCE ? TopScoreDocCollector.create(500)
					: TopFieldCollector.create(sort, 500, true, true, false));
			// Hits with a score of zero or less are dropped before reaching the collector.
			searcher.search(query, new PositiveScoresOnlyCollector(collector));
			
			for (ScoreDoc hit : collector.topDocs().scoreDocs) {
				Document doc = searcher.doc(hit.doc);
				String id = doc.getField(FIELD_ITEM_ID).stringValue();
				// An unknown stored type makes fromIntType throw, which stops the loop through the
				// catch below.
				HitType ht = HitType.fromIntType(doc.getField(FIELD_ITEM_TYPE).numericValue().intValue());
				String cat = doc.getField(FIELD_CATEGORY).stringValue();
				results.add(new SearchHit(ht, id, cat, hit.score));
				Main.logger.debug("w:{} {}({}): {}", hit.score, id, cat, doc.getField(FIELD_ITEM_NAME).stringValue());
			}
		
		} catch (Exception ex) {
			Main.logger.warn("Error executing query "+search,ex); 
		}
		return results;
	}
	
	/**
	 * Equality and hash use only id and type, so two hits for the same document compare equal
	 * whatever their category or rank.
	 */
	public static class SearchHit {
		private HitType type;
		private String id;
		private String category;
		private float rank;
		
		
		public SearchHit(HitType type, String id, String category, float rank) {
			super();
			this.type = type;
			this.id = id;
			this.category = category;
			this.rank = rank;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			result = prime * result + ((type == null) ? 0 : type.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SearchHit other = (SearchHit) obj;
			if (id == null) {
				if (other.id != null)
					return false;
			} else if (!id.equals(other.id))
				return false;
			if (type != other.type)
				return false;
			return true;
		}

		public HitType getType() {
			return type;
		}

		public String getId() {
			return id;
		}

		public String getCategory() {
			return category;
		}

		public float getRank() {
			return rank;
		}
		
	}
	
	/**
	 * Ties each hit type to the integer stored in FIELD_ITEM_TYPE.
	 */
	public static enum HitType {
		shop(DOC_TYPE_SHOP),
		pay(DOC_TYPE_PROVIDER),
		;
		
		private int intType;
		private HitType(int intType) {
			this.intType = intType;
		}
		public int getIntType() {
			return intType;
		}
		/**
		 * Linear search over the constants; an unmatched value throws IllegalArgumentException.
		 */
		public static HitType fromIntType(int n) {
			for (HitType t : values()) {
				if (n==t.intType)
					return t;
			}
			throw new IllegalArgumentException();
		}
		
	}
}
