/*
 * Builds a Lucene full-text index of shop items and payment providers in the "index" folder under
 * the application home, then answers fuzzy name searches and name completions against it. Because
 * the writer field starts null, startModule rebuilds the index from scratch in CREATE mode. It
 * pages through shop items, adds provider documents and commits by closing the writer. It then
 * opens the reader, searcher and a weighted FST completion lookup over the name field. Every
 * document carries a type number (shop or provider) so that queries and deletions can tell the two
 * kinds apart. search and suggest only read what startModule opened, and they return empty lists
 * when that failed.
 */
package net.garvetra.tso.core;

import static net.garvetra.tso.Main.logger;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.pays.XmlProvider;
import net.garvetra.tso.core.ShopManager.Sorting;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.shop.FilterRangedValue;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.ui.annotations.UiAutowire;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleDocValuesField;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.IntField;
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
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class SearchManager implements AppModule {

	@UiAutowire
	private ShopManager shopManager;
	@UiAutowire
	private CurrencyManager currencyManager;
	@UiAutowire
	private ProgressWindow progress;
	@UiAutowire
	private PosConfiguration posConfig;
	@UiAutowire
	private ContentManager contentManager;
	
	/**
	 * Folder that holds the index; a rebuild in CREATE mode overwrites whatever is already there.
	 */
	private File indexDir;
	/**
	 * Open only during the rebuild in startModule and null at every other time, which makes
	 * indexShopItem and deleteShopItem return without doing anything.
	 */
	private IndexWriter indexWriter;
	private IndexSearcher searcher;
	private SuggestIndexSearcher suggester;
	private MultiFieldQueryParser queryParser;
	private DirectoryReader indexReader;
	/**
	 * Completion dictionary built from the terms of the name field; it stays null if the index
	 * could not be read, and suggest then returns an empty list.
	 */
	private Lookup lookup;
	private StandardAnalyzer analyzer;
	/**
	 * When true, every search token becomes a MUST clause, so a hit needs all of them; when false
	 * the tokens are SHOULD clauses that only add to the score.
	 */
	private boolean isStrongFilter = false;
	
	/**
	 * These values are stored in FIELD_ITEM_TYPE and map to HitType through its intType.
	 */
	public static final int DOC_TYPE_SHOP = 1;
	public static final int DOC_TYPE_PROVIDER = 2;
	
	
	public static final String FIELD_ITEM_ID = "id";
	public static final String FIELD_ACTIVE = "active";
	public static final String FIELD_CATEGORY = "category";
	/**
	 * The price is stored twice: as doc values for sorting here, and as an indexed DoubleField
	 * under FIELD_PRICE_4_FILTER for range filtering.
	 */
	public static final String FIELD_PRICE = "price";
	public static final String FIELD_PRICE_4_FILTER = "price_filter";
	public static final String FIELD_ITEM_TYPE = "type";
	public static final String FIELD_ITEM_NAME = "name";
	public static final String FIELD_ITEM_NAME_SUGGEST = "name_suggest";
	public static final String FIELD_ITEM_ARTICLE = "article";
	public static final String FIELD_ITEM_BARCODES = "barcodes";
	public static final String FIELD_POPULARITY = "popularity";
	
	
	public SearchManager() {
		indexDir = new File(Main.homePath, "index");
	}

	
	
	/**
	 * Reserves one progress step for the rebuild that startModule performs while no writer is
	 * open; the stepIt call there uses it up.
	 */
	@Override
	public void preStartModule() {
		if (indexDir.exists()) {
			
		}
		if (indexWriter == null)
			progress.addSteps(1);
	}

	@Override
	public void startModule() throws ConfigurationException {
		// The same analyzer serves the writer, the query parser and the tokenizing in search, so
		// indexed and searched text is split and lowercased the same way.
		analyzer = new StandardAnalyzer();
		IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
		if (indexWriter == null) {
			progress.setProgressText(this, TextResources.getString("progress.indexing_items"));
			logger.info("Search index not found re-indexing...");
			iwc.setOpenMode(OpenMode.CREATE);
			try {
				indexWriter = new IndexWriter(FSDirectory.open(indexDir.toPath()), iwc);
			} catch (IOException e) {
				throw new ConfigurationException("Error creating index directory");
			}
			// from is both the paging offset and the running count of indexed items; paging stops
			// at the first empty page. Example: 250 items give pages of 100, 100 and 50, then an
			// empty page at offset 250, and 250 is logged.
			int from = 0;
			try {
				List<DtoShopItem> items;
				do {
					items = shopManager.getAllItems(from, 100);
					from += items.size();
					for (DtoShopItem item : items) {
						indexShopItem(item.getOfferId(), item.getShopOfferId(), item.getCategory(), item.getName(), true, 
								item.getPrice(), Currency.getInstance(item.getCurrency()), 
								shopManager.getItemBarcodes(item), false);
					}
				} while (!items.isEmpty());
				// Closing the writer commits shop items and providers together; on IOException,
				// rollback drops everything not yet committed.
				indexProviders(contentManager.getProvidersCatalog().getProviders());
				indexWriter.close();
				logger.info("Shop items re-indexed. Total {} documends found", from);
			} catch (IOException e) {
				logger.error("Error indexing shop items", e);
				try {
					indexWriter.rollback();
				} catch (IOException ex) {
				}
			}
			// The writer is cleared and the progress step is finished whether the rebuild
			// succeeded or not.
			indexWriter = null;
			progress.stepIt();
		} else {
			try {
				indexWriter.close();
			} catch (IOException e) {
			}
		}
		
		// Opens a fresh reader on the committed index; if this fails, searcher and lookup stay
		// null and searches return nothing.
		try {
			FSDirectory dir = FSDirectory.open(indexDir.toPath());
			indexReader = DirectoryReader.open(dir);
			searcher = new IndexSearcher(indexReader);
			queryParser = new MultiFieldQueryParser(new String[] {FIELD_ITEM_NAME}, analyzer);
			suggester = new SuggestIndexSearcher(indexReader);
			LuceneDictionary dictionary = new LuceneDictionary(indexReader, SearchManager.FIELD_ITEM_NAME);
			// The true argument puts an exact match of the typed key ahead of the other
			// completions.
			lookup = new WFSTCompletionLookup(true);
			lookup.build(dictionary);
		} catch (IOException e) {
			logger.error("Error reading index", e);
		}
		isStrongFilter = posConfig.getAccount().isUseStrongFilter();
	}

	private void indexProviders(List<XmlProvider> providers) throws IOException {
		// All provider documents are removed before they are re-added, so repeated calls do not
		// leave duplicates.
		indexWriter.deleteDocuments(NumericRangeQuery.newIntRange(FIELD_ITEM_TYPE, DOC_TYPE_PROVIDER, DOC_TYPE_PROVIDER, true, true));
		for (XmlProvider p : contentManager.getProvidersCatalog().getProviders()) {
			StringBuilder shortNames = new StringBuilder();
			// Every localized short name is added on its own line, so a provider can be found by
			// its name in any language.
			for (String s : TextResources.getPaysAllStrings("provider." + p.getId() + ".short").values()) {
				shortNames.append(s).append('\n');
			}
			StringBuilder fullNames = new StringBuilder();
			for (String s : TextResources.getPaysAllStrings("provider." + p.getId() + ".full").values()) {
				fullNames.append(s).append('\n');
			}
			
			Document doc = new Document();
			doc.add(new TextField(FIELD_ITEM_ID, Integer.toString(p.getId()), Store.YES));
			doc.add(new TextField(FIELD_CATEGORY, normalizeGroupId(p.getGroupId()), Store.YES));
			doc.add(new TextField(FIELD_ITEM_NAME, shortNames.toString(), Store.YES));
			doc.add(new IntField(FIELD_ITEM_TYPE, DOC_TYPE_PROVIDER, Store.YES));
			doc.add(new IntField(FIELD_ACTIVE, p.isEnabled() ? 1 : 0, Store.NO));
			// Providers get a zero sort price but no FIELD_PRICE_4_FILTER value, so any
			// price-range filter excludes them.
			doc.add(new DoubleDocValuesField(FIELD_PRICE, 0.00));
			indexWriter.addDocument(doc);
		}
	}

	/**
	 * Group ids are stored as decimal text; unNormalizeGroupId parses them back and throws
	 * NumberFormatException on text that is not a number.
	 */
	public static String normalizeGroupId(int groupId) {
		return Integer.toString(groupId);
	}
	
	public static int unNormalizeGroupId(String groupTextId) {
		return Integer.parseInt(groupTextId);
	}

	/**
	 * Replaces ';' with 'x' and drops one trailing 'x', so an id such as "12;5;" becomes "12x5"
	 * and is stored as a single term instead of being split at ';'; null gives "".
	 */
	public static String normalizeCategory(String category) {
		if (category == null) return "";
		category = category.replace(';', 'x');
		if (category.endsWith("x")) category = category.substring(0, category.length() - 1);
		return category;
	}

	/**
	 * Reverses normalizeCategory, putting back the trailing ';' every category id ends with. For
	 * example, "12x5" gives "12;5;" and "12" gives "12;". The round trip only holds when the
	 * category text has no 'x' of its own.
	 */
	public static String unNormalizeCategory(String category) {
		String result = category == null ? "" : category.replace('x', ';');
		if (!result.endsWith(";")) result += ";";
		return result;
	}
	
	/**
	 * Adds one shop document. The price is converted to the main currency before it is stored, so
	 * sorting and filtering compare amounts in one currency.
	 */
	public void indexShopItem(String offerId, String article, String category, String name, boolean active, 
			BigDecimal price, Currency currency, List<String> barcodes, boolean update) throws IOException {
		if (indexWriter == null) return;
		Document doc = new Document();
		doc.add(new TextField(FIELD_ITEM_ID, offerId, Store.YES));
		doc.add(new TextField(FIELD_CATEGORY, normalizeCategory(category), Store.YES));
		doc.add(new TextField(FIELD_ITEM_NAME, name, Store.YES));
		doc.add(new IntField(FIELD_ITEM_TYPE, DOC_TYPE_SHOP, Store.YES));
		doc.add(new IntField(FIELD_ACTIVE, active ? 1 : 0, Store.NO));
		doc.add(new DoubleDocValuesField(FIELD_PRICE, currencyManager.convert(currency, CurrencyManager.getMainCurrency(), price).doubleValue()));
		doc.add(new DoubleField(FIELD_PRICE_4_FILTER, currencyManager.convert(currency, CurrencyManager.getMainCurrency(), price).doubleValue(), Store.YES));
		// Non-word characters are removed, so "AB-12.3" is stored as "AB123"; the analyzer
		// lowercases it, which matches the lowercased article term that search builds.
		if (article != null) article = article.replaceAll("\\W", "");
		doc.add(new TextField(FIELD_ITEM_ARTICLE, article == null ? "" : article, Store.NO));
		// Barcodes are joined with spaces so that the analyzer turns each one into its own term,
		// which the barcode TermQuery in search can hit exactly.
		String barcodesCombined = "";
		if (barcodes != null) 
			for (String b : barcodes) {
				if (!barcodesCombined.isEmpty()) barcodesCombined += " ";
				barcodesCombined += b;
			}
		doc.add(new TextField(FIELD_ITEM_BARCODES, barcodesCombined, Store.NO));
		// An update first removes the shop document with the same id, then adds the new one.
		if (update)
			indexWriter.deleteDocuments(shopItemQuery(offerId));
		indexWriter.addDocument(doc);
	}
	
	/**
	 * Matches on both the id term and the shop type, so a provider that has the same numeric id is
	 * never touched.
	 */
	private static BooleanQuery shopItemQuery(String offerId) {
		BooleanQuery q = new BooleanQuery();
		q.add(new TermQuery(new Term(FIELD_ITEM_ID, offerId)), Occur.MUST);
		q.add(NumericRangeQuery.newIntRange(FIELD_ITEM_TYPE, DOC_TYPE_SHOP, DOC_TYPE_SHOP, true, true), Occur.MUST);
		return q;
	}
	
	
	public void deleteShopItem(int offerId) throws IOException {
		if (indexWriter == null) return;
		// Uses the same id and shop type match as updates.
		indexWriter.deleteDocuments(shopItemQuery(Integer.toString(offerId)));
	}
	
	@Override
	public void stopModule() {
		// Closes the writer if one is open, then the reader and after it the directory it was
		// opened on.
		try {
			if (indexWriter != null)
				indexWriter.close();
			if (indexReader != null) {
				Directory dir = indexReader.directory();
				indexReader.close();
				dir.close();
			}
		} catch (IOException e) {
			logger.warn("Error closing index files");
		}
	}

	
	/**
	 * Result of one search. Two hits are equal when id and type match; category and rank are
	 * ignored, so the same document found by different searches compares equal.
	 */
	public static class SearchHit {
		
		private HitType type;
		private String id;
		private String category;
		private float rank;
		
		public SearchHit(HitType type, String id, String category, float rank) {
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
	 * Completes only the last whitespace-separated token and keeps the earlier ones unchanged.
	 * Example: "red app" with the completion "apple" gives "red apple". When there is no
	 * completion, the only entry is the input with its whitespace collapsed to single spaces.
	 */
	public List<String> suggest(String search, int limit) {
		List<String> results = new ArrayList<>();
		search = search.trim();
		String[] tokens = search.split("\\s+");
		if (tokens == null || lookup == null) return results;
		try {
			// The false argument asks for completions without limiting them to more popular
			// entries, and at most limit of them are returned.
			List<LookupResult> lookups = lookup.lookup(tokens[tokens.length-1], false, limit);
			StringBuilder res = new StringBuilder();
			if (lookups.isEmpty()) {
				for (int i = 0; i < tokens.length; i++) {
					res.append(tokens[i]).append(' ');
				}
				results.add(res.toString().trim());
			} else {
				for (LookupResult r : lookups) {
					res.setLength(0);
					for (int i = 0; i < tokens.length-1; i++) {
						res.append(tokens[i]).append(' ');
					}
					res.append(r.key);
					results.add(res.toString());
				}
			}
		} catch (IOException e) {
			logger.warn("Search suggestion error while searching for '" + search + "'", e);
		}
		return results;
	}
	
	/**
	 * Links hit kinds to the stored type numbers; fromIntType throws IllegalArgumentException for
	 * a number that has no matching constant.
	 */
	public static enum HitType {
		shop(DOC_TYPE_SHOP), 
		pay(DOC_TYPE_PROVIDER);
		private int intType;
		private HitType(int intType) {
			this.intType = intType;
		}
		public int getIntType() {
			return intType;
		}
		public static HitType fromIntType(int n) {
			for (HitType t : HitType.values()) {
				if (n == t.intType) return t;
			}
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Returns up to 500 hits that match the name tokens, a barcode or an article, narrowed by the
	 * category, type and price filters and ordered by relevance or by price. Any exception is
	 * logged and yields the hits collected so far.
	 */
	public List<SearchHit> search (String search, HitType type, String category, ShopManager.Sorting sorting, FilterRangedValue priceRange) {
		LinkedList<SearchHit> results = new LinkedList<>();
		if (searcher == null) return results;
		
		BooleanQuery query = new BooleanQuery();
		
		// The do-while reads the term before the first incrementToken, when it is still empty, so
		// that pass adds nothing. Tokens longer than two characters match fuzzily, with up to 2
		// edits and the first character fixed; shorter tokens match as prefixes.
		try (TokenStream tokens = analyzer.tokenStream(null, search)) {
		
			CharTermAttribute charterm = tokens.addAttribute(CharTermAttribute.class);
			tokens.reset();
			do {
				if (charterm.length() > 2)
					query.add(new BooleanClause(new FuzzyQuery(new Term(SearchManager.FIELD_ITEM_NAME, charterm.toString()), 2, 1), isStrongFilter ? Occur.MUST : Occur.SHOULD));
				else if (charterm.length() > 0)
					query.add(new BooleanClause(new PrefixQuery(new Term(SearchManager.FIELD_ITEM_NAME, charterm.toString())), isStrongFilter ? Occur.MUST : Occur.SHOULD));
			} while (tokens.incrementToken());
			tokens.end();
			
			
			// Input made only of digits is also tried as an exact barcode, with a boost of 3.
			if (search.trim().matches("\\d+")) {
				TermQuery barcodeQuery = new TermQuery(new Term(SearchManager.FIELD_ITEM_BARCODES, search.trim()));
				barcodeQuery.setBoost(3);
				query.add(new BooleanClause(barcodeQuery, Occur.SHOULD));
			}
			// Input made of word characters and hyphens is also tried as an article after the same
			// stripping and lowercasing as at index time, so "AB-12" looks for "ab12".
			if (search.trim().matches("[\\w\\-]+")) {
				TermQuery articleQuery = new TermQuery(new Term(SearchManager.FIELD_ITEM_ARTICLE, search.replaceAll("\\W", "").toLowerCase(Locale.ROOT)));
				articleQuery.setBoost(3);
				query.add(new BooleanClause(articleQuery, Occur.SHOULD));
			}
			
			// FILTER clauses restrict the matches without changing their scores.
			if (category != null)
				query.add(new BooleanClause(new TermQuery(new Term(SearchManager.FIELD_CATEGORY, normalizeCategory(category))), Occur.FILTER));
			if (type != null)
				query.add(new BooleanClause(NumericRangeQuery.newIntRange(SearchManager.FIELD_ITEM_TYPE, type.intType, type.intType, true, true), Occur.FILTER));
			// A missing bound stays open: no minimum becomes 0 and no maximum becomes
			// Double.MAX_VALUE, both inclusive.
			if (priceRange != null && (priceRange.getMin() != null || priceRange.getMax() != null))
				query.add(new BooleanClause(NumericRangeQuery.newDoubleRange(SearchManager.FIELD_PRICE_4_FILTER, 
						priceRange.getMin() != null ? priceRange.getMin().doubleValue() : 0, 
						priceRange.getMax() != null ? priceRange.getMax().doubleValue() : Double.MAX_VALUE, 
						true, true), Occur.FILTER));
			
			logger.debug("Searching for {}...", query);
			
			Sort sort = Sort.RELEVANCE;
			if (sorting == Sorting.price)
				sort = new Sort(new SortField(SearchManager.FIELD_PRICE, Type.LONG));
			// Collects at most 500 documents; the PositiveScoresOnlyCollector wrapper drops any
			// hit whose score is not above zero.
			TopDocsCollector<?> collector = sort == Sort.RELEVANCE ? 
					TopScoreDocCollector.create(500) : TopFieldCollector.create(sort, 500, true, true, false);
			searcher.search(query, new PositiveScoresOnlyCollector(collector));
			for (ScoreDoc hit : collector.topDocs().scoreDocs) {
				Document doc = searcher.doc(hit.doc);
				String id = doc.getField(FIELD_ITEM_ID).stringValue();
				// The hit kind comes from the stored type number and the category from its stored
				// text, which is still in normalized form.
				HitType ht = HitType.fromIntType(doc.getField(FIELD_ITEM_TYPE).numericValue().intValue());
				String cat = doc.getField(FIELD_CATEGORY).stringValue();
				results.add(new SearchHit(ht, id, cat, hit.score));
				logger.debug("w:{} {}({}): {}", hit.score, id, cat, doc.getField(FIELD_ITEM_NAME).stringValue());
			}
		} catch (Exception e) {
			logger.warn("Error executing query " + search, e);
		}
		return results;
	}
	
}
