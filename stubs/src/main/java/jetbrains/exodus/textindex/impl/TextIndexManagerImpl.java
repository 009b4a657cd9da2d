// Stand-in for the Xodus-DNQ text index (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.textindex.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.ThreadJobProcessor;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.env.ContextualEnvironment;
import jetbrains.exodus.env.EnvironmentConfig;
import jetbrains.exodus.env.EnvironmentStatistics;
import jetbrains.exodus.env.Environments;
import jetbrains.exodus.lucene.ExodusDirectory;
import jetbrains.exodus.query.metadata.EntityMetaData;
import jetbrains.exodus.query.metadata.ModelMetaData;
import jetbrains.exodus.textindex.FieldTextExtractor;
import jetbrains.exodus.textindex.TextIndexEntityMetaData;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.exodus.textindex.TextIndexMetaData;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.DelegatingAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.mlt.MoreLikeThis;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.BytesRef;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The text index as a Lucene index kept in its own Xodus environment. Every text field of an
 * entity is indexed once per active language (English always, the others as switched on), and
 * once more in a field holding all of the entity's text. The index is built anew when the
 * metadata's version label or the set of languages differs from the one it was built with.
 */
public class TextIndexManagerImpl implements TextIndexManager, TransientStoreSessionListener {
  private static final Logger log = LoggerFactory.getLogger(TextIndexManagerImpl.class);
  private static final String ID = "_id";
  private static final String TYPE = "_type";
  private static final String ALL = "_all";
  private static final String VERSION_KEY = "version";
  private static final String LANGUAGES_KEY = "languages";
  private static final int BATCH = 500;

  enum Language {
    ENGLISH("en"), RUSSIAN("ru"), GERMAN("de"), FRENCH("fr"), SPANISH("es"), ITALIAN("it"), PORTUGUESE("pt"), DUTCH("nl"),
    SWEDISH("sv"), FINNISH("fi"), DANISH("da"), NORWEGIAN("no"), CZECH("cs"), POLISH("pl"), LATVIAN("lv"), GREEK("el"),
    TURKISH("tr"), ARABIC("ar"), CHINESE("zh"), JAPANESE("ja"), KOREAN("ko");

    final String code;

    Language(String code) {
      this.code = code;
    }

    Analyzer newAnalyzer() {
      switch (this) {
        case RUSSIAN: return new org.apache.lucene.analysis.ru.RussianAnalyzer();
        case GERMAN: return new org.apache.lucene.analysis.de.GermanAnalyzer();
        case FRENCH: return new org.apache.lucene.analysis.fr.FrenchAnalyzer();
        case SPANISH: return new org.apache.lucene.analysis.es.SpanishAnalyzer();
        case ITALIAN: return new org.apache.lucene.analysis.it.ItalianAnalyzer();
        case PORTUGUESE: return new org.apache.lucene.analysis.pt.PortugueseAnalyzer();
        case DUTCH: return new org.apache.lucene.analysis.nl.DutchAnalyzer();
        case SWEDISH: return new org.apache.lucene.analysis.sv.SwedishAnalyzer();
        case FINNISH: return new org.apache.lucene.analysis.fi.FinnishAnalyzer();
        case DANISH: return new org.apache.lucene.analysis.da.DanishAnalyzer();
        case NORWEGIAN: return new org.apache.lucene.analysis.no.NorwegianAnalyzer();
        case CZECH: return new org.apache.lucene.analysis.cz.CzechAnalyzer();
        case POLISH: return new org.apache.lucene.analysis.pl.PolishAnalyzer();
        case LATVIAN: return new org.apache.lucene.analysis.lv.LatvianAnalyzer();
        case GREEK: return new org.apache.lucene.analysis.el.GreekAnalyzer();
        case TURKISH: return new org.apache.lucene.analysis.tr.TurkishAnalyzer();
        case ARABIC: return new org.apache.lucene.analysis.ar.ArabicAnalyzer();
        case CHINESE: return new org.apache.lucene.analysis.cn.smart.SmartChineseAnalyzer();
        case JAPANESE: return new org.apache.lucene.analysis.ja.JapaneseAnalyzer();
        case KOREAN: return new org.apache.lucene.analysis.ko.KoreanAnalyzer();
        default: return new org.apache.lucene.analysis.en.EnglishAnalyzer();
      }
    }
  }

  private final TransientEntityStore store;
  private final TextIndexMetaData metaData;
  private final ContextualEnvironment environment;

  /** The environment the index is kept in. */
  public ContextualEnvironment getEnvironment() {
    return environment;
  }
  private final Directory directory;
  private final Map<Language, Analyzer> analyzers = new EnumMap<Language, Analyzer>(Language.class);
  private final Analyzer analyzer;
  private final IndexWriter writer;
  private final SearcherManager searcherManager;
  private final ThreadJobProcessor processor;
  private final Set<Language> languages = EnumSet.of(Language.ENGLISH);
  private final Set<EntityId> pending = new LinkedHashSet<EntityId>();
  private final AtomicBoolean indexQueued = new AtomicBoolean();
  private final AtomicBoolean rebuildQueued = new AtomicBoolean();
  private volatile boolean suspended = false;
  private final java.util.concurrent.ConcurrentHashMap<String, Set<String>> similarityIgnored = new java.util.concurrent.ConcurrentHashMap<String, Set<String>>();
  private final ThreadLocal<IndexSearcher> threadSearcher = new ThreadLocal<IndexSearcher>();
  private final ThreadLocal<int[]> threadSearchDepth = new ThreadLocal<int[]>() {
    @Override
    protected int[] initialValue() {
      return new int[1];
    }
  };

  /**
   * Opens (or creates) the index in the folder and starts listening to the store's flushes. The
   * metadata must be complete by now: an index built under another version label is built anew.
   */
  public TextIndexManagerImpl(@NotNull TransientEntityStore store, @NotNull TextIndexMetaData metaData,
                              @NotNull String location, @NotNull EnvironmentConfig environmentConfig) {
    this.store = store;
    this.metaData = metaData;
    this.environment = Environments.newContextualInstance(location, environmentConfig);
    this.directory = new ExodusDirectory(environment);
    this.analyzer = new DelegatingAnalyzerWrapper(Analyzer.PER_FIELD_REUSE_STRATEGY) {
      @Override
      protected Analyzer getWrappedAnalyzer(String fieldName) {
        return analyzer(languageOf(fieldName));
      }
    };
    try {
      Map<String, String> built = inTransaction(new IndexAction<Map<String, String>>() {
        public Map<String, String> run() throws IOException {
          return DirectoryReader.indexExists(directory) ? SegmentInfos.readLatestCommit(directory).getUserData() : null;
        }
      });
      if (built != null && built.get(LANGUAGES_KEY) != null) {
        for (String code : built.get(LANGUAGES_KEY).split(",")) {
          for (Language l : Language.values()) {
            if (l.code.equals(code)) {
              languages.add(l);
            }
          }
        }
      }
      this.writer = inTransaction(new IndexAction<IndexWriter>() {
        public IndexWriter run() throws IOException {
          IndexWriter w = new IndexWriter(directory, new IndexWriterConfig(analyzer)
              .setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND)
              .setMergeScheduler(new SerialMergeScheduler()));
          if (w.numDocs() == 0 && !DirectoryReader.indexExists(directory)) {
            w.commit();
          }
          return w;
        }
      });
      this.searcherManager = inTransaction(new IndexAction<SearcherManager>() {
        public SearcherManager run() throws IOException {
          return new SearcherManager(writer, null);
        }
      });
      this.processor = new ThreadJobProcessor("Text index");
      processor.start();
      if (built == null || !metaData.getVersionLabel().equals(built.get(VERSION_KEY))) {
        queueRebuild();
      }
    } catch (IOException e) {
      throw new IllegalStateException("Can't open the text index in " + location, e);
    }
    store.addListener(this);
    TextIndexOperations.setTextIndexManager(this);
  }

  /** Lucene reaches the index files in the Xodus environment through the thread's transaction. */
  private interface IndexAction<T> {
    T run() throws IOException;
  }

  private <T> T inTransaction(final IndexAction<T> action) throws IOException {
    final IOException[] failure = new IOException[1];
    T result = environment.computeInExclusiveTransaction(new jetbrains.exodus.env.TransactionalComputable<T>() {
      public T compute(@NotNull jetbrains.exodus.env.Transaction txn) {
        try {
          return action.run();
        } catch (IOException e) {
          failure[0] = e;
          return null;
        }
      }
    });
    if (failure[0] != null) {
      throw failure[0];
    }
    return result;
  }

  private Analyzer analyzer(Language l) {
    synchronized (analyzers) {
      Analyzer a = analyzers.get(l);
      if (a == null) {
        a = l.newAnalyzer();
        analyzers.put(l, a);
      }
      return a;
    }
  }

  private static String fieldName(String field, Language l) {
    return l == Language.ENGLISH ? field : field + "#" + l.code;
  }

  private static Language languageOf(String fieldName) {
    int i = fieldName.lastIndexOf('#');
    if (i >= 0) {
      String code = fieldName.substring(i + 1);
      for (Language l : Language.values()) {
        if (l.code.equals(code)) {
          return l;
        }
      }
    }
    return Language.ENGLISH;
  }

  private Set<Language> languages() {
    synchronized (languages) {
      return EnumSet.copyOf(languages);
    }
  }

  // ---- what changed

  @Override
  public void beforeFlushBeforeConstraints(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changedEntities) {
  }

  @Override
  public void beforeFlushAfterConstraints(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changedEntities) {
  }

  /** The written entities of the indexed types are indexed (or dropped from the index) in the background. */
  @Override
  public void flushed(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changedEntities) {
    if (changedEntities == null) {
      return;
    }
    boolean added = false;
    synchronized (pending) {
      for (TransientEntityChange c : changedEntities) {
        Entity e = c.getTransientEntity();
        if (metaData.getEntityMetaData(e.getType()) != null) {
          added |= pending.add(e.getId());
        }
      }
    }
    if (added) {
      queueIndexing();
    }
  }

  @Override
  public void afterConstraintsFail(@NotNull TransientStoreSession session, @NotNull Set<DataIntegrityViolationException> exceptions) {
  }

  // ---- indexing

  private void queueIndexing() {
    if (!suspended && indexQueued.compareAndSet(false, true)) {
      processor.queue(new Job() {
        @Override
        protected void execute() throws Throwable {
          indexQueued.set(false);
          indexPending();
        }

        @Override
        public String getName() {
          return "Index changed entities";
        }
      });
    }
  }

  private void queueRebuild() {
    if (rebuildQueued.compareAndSet(false, true)) {
      processor.queue(new Job() {
        @Override
        protected void execute() throws Throwable {
          rebuildQueued.set(false);
          rebuild();
        }

        @Override
        public String getName() {
          return "Build the text index anew";
        }
      });
    }
  }

  /** Empties the index and marks every entity of every indexed type to be indexed. */
  private void rebuild() throws IOException {
    List<EntityId> all = new ArrayList<EntityId>();
    TransientStoreSession session = store.beginReadonlySession();
    try {
      for (String type : metaData.getEntityTypes()) {
        for (Entity e : session.getPersistentTransaction().getAll(type)) {
          all.add(e.getId());
        }
      }
    } finally {
      session.abort();
    }
    inTransaction(new IndexAction<Void>() {
      public Void run() throws IOException {
        writer.deleteAll();
        commit();
        return null;
      }
    });
    synchronized (pending) {
      pending.addAll(all);
    }
    queueIndexing();
  }

  private void commit() throws IOException {
    Map<String, String> data = new HashMap<String, String>();
    data.put(VERSION_KEY, metaData.getVersionLabel());
    StringBuilder codes = new StringBuilder();
    for (Language l : languages()) {
      codes.append(codes.length() == 0 ? "" : ",").append(l.code);
    }
    data.put(LANGUAGES_KEY, codes.toString());
    writer.setLiveCommitData(data.entrySet());
    writer.commit();
    searcherManager.maybeRefresh();
  }

  private void indexPending() throws IOException {
    if (suspended) {
      return;
    }
    List<EntityId> batch = new ArrayList<EntityId>();
    synchronized (pending) {
      Iterator<EntityId> it = pending.iterator();
      while (it.hasNext() && batch.size() < BATCH) {
        batch.add(it.next());
        it.remove();
      }
    }
    if (batch.isEmpty()) {
      return;
    }
    Set<Language> langs = languages();
    final Map<Term, Document> docs = new java.util.LinkedHashMap<Term, Document>();
    TransientStoreSession session = store.beginReadonlySession();
    try {
      for (EntityId id : batch) {
        Entity e = find(session, id);
        docs.put(new Term(ID, id.toString()), e == null ? null : document(e, langs));
      }
    } finally {
      session.abort();
    }
    inTransaction(new IndexAction<Void>() {
      public Void run() throws IOException {
        for (Map.Entry<Term, Document> d : docs.entrySet()) {
          if (d.getValue() == null) {
            writer.deleteDocuments(d.getKey());
          } else {
            writer.updateDocument(d.getKey(), d.getValue());
          }
        }
        commit();
        return null;
      }
    });
    boolean more;
    synchronized (pending) {
      more = !pending.isEmpty();
    }
    if (more) {
      queueIndexing();
    }
  }

  @Nullable
  private static Entity find(TransientStoreSession session, EntityId id) {
    try {
      return session.getEntity(id);
    } catch (EntityRemovedInDatabaseException e) {
      return null;
    }
  }

  /** The entity's document: its id and type, and the text of each of its fields; null if it is not indexed. */
  @Nullable
  private Document document(Entity e, Set<Language> langs) {
    TextIndexEntityMetaData md = metaData.getEntityMetaData(e.getType());
    if (md == null) {
      return null;
    }
    Document doc = new Document();
    doc.add(new StringField(ID, e.getId().toString(), Field.Store.YES));
    doc.add(new StringField(TYPE, e.getType(), Field.Store.NO));
    for (String field : md.getFieldNames()) {
      String text = text(e, md, field);
      if (text == null || text.isEmpty()) {
        continue;
      }
      for (Language l : langs) {
        doc.add(new TextField(fieldName(field, l), text, Field.Store.NO));
        doc.add(new TextField(fieldName(ALL, l), text, Field.Store.NO));
      }
    }
    return doc;
  }

  @Nullable
  private String text(Entity e, TextIndexEntityMetaData md, String field) {
    FieldTextExtractor extractor = md.getFieldTextExtractor(field);
    if (extractor == null) {
      return null;
    }
    try {
      String text = extractor.getText(e);
      TextIndexMetaData.RemoveWikiFunction removeWiki = metaData.getRemoveWikiFunction();
      return text == null || removeWiki == null ? text : removeWiki.removeWiki(e, text);
    } catch (RuntimeException ex) {
      log.error("Can't get the text of field " + field + " of " + e, ex);
      return null;
    }
  }

  // ---- searching

  /** The query on the field in every active language; null if the text holds nothing to search. */
  @Nullable
  private Query query(String text, String field) {
    BooleanQuery.Builder any = new BooleanQuery.Builder();
    boolean some = false;
    for (Language l : languages()) {
      QueryParser parser = new QueryParser(fieldName(field, l), analyzer(l));
      parser.setDefaultOperator(QueryParser.Operator.AND);
      parser.setAllowLeadingWildcard(true);
      Query q;
      try {
        q = parser.parse(text.replace(":", "\\:"));
      } catch (ParseException e) {
        try {
          q = parser.parse(QueryParser.escape(text));
        } catch (ParseException again) {
          q = null;
        }
      }
      if (q != null && !(q instanceof BooleanQuery && ((BooleanQuery) q).clauses().isEmpty())) {
        any.add(q, BooleanClause.Occur.SHOULD);
        some = true;
      }
    }
    return some ? any.build() : null;
  }

  private List<BytesRef> typeAndSubTypes(String entityType) {
    List<BytesRef> result = new ArrayList<BytesRef>();
    result.add(new BytesRef(entityType));
    ModelMetaData mmd = store.getModelMetaData();
    EntityMetaData emd = mmd == null ? null : mmd.getEntityMetaData(entityType);
    if (emd != null) {
      for (String sub : emd.getAllSubTypes()) {
        result.add(new BytesRef(sub));
      }
    }
    return result;
  }

  @Override
  public List<EntityId> search(String entityType, String text, @Nullable String fieldName) {
    Query q = text == null ? null : query(text, fieldName == null ? ALL : fieldName);
    if (q == null) {
      return Collections.emptyList();
    }
    final Query query = new BooleanQuery.Builder()
        .add(q, BooleanClause.Occur.MUST)
        .add(new TermInSetQuery(TYPE, typeAndSubTypes(entityType)), BooleanClause.Occur.FILTER)
        .build();
    return ids(query, -1);
  }

  /** The ids of the documents the query finds, best first (at most max of them, all if max < 0). */
  private List<EntityId> ids(final Query query, final int max) {
    return ids(query, max, Float.NEGATIVE_INFINITY);
  }

  /** Like ids(query, max), but only the documents that score at least minScore. */
  private List<EntityId> ids(final Query query, final int max, final float minScore) {
    try {
      return inTransaction(new IndexAction<List<EntityId>>() {
        public List<EntityId> run() throws IOException {
          IndexSearcher own = threadSearcher.get();
          IndexSearcher searcher = own != null ? own : searcherManager.acquire();
          try {
            int count = searcher.count(query);
            if (count == 0) {
              return Collections.<EntityId>emptyList();
            }
            TopDocs top = searcher.search(query, max < 0 ? count : Math.min(max, count));
            List<EntityId> result = new ArrayList<EntityId>(top.scoreDocs.length);
            Set<String> idField = Collections.singleton(ID);
            for (ScoreDoc sd : top.scoreDocs) {
              if (sd.score < minScore) {
                break;
              }
              result.add(PersistentEntityId.toEntityId(searcher.doc(sd.doc, idField).get(ID)));
            }
            return result;
          } finally {
            if (own == null) {
              searcherManager.release(searcher);
            }
          }
        }
      });
    } catch (IOException e) {
      throw new IllegalStateException("Can't search the text index", e);
    }
  }

  /**
   * Until the matching endSearch(), the searches of this thread all see the index as it is now
   * (begin and end calls nest).
   */
  public void beginSearch() {
    int[] depth = threadSearchDepth.get();
    if (depth[0]++ == 0) {
      try {
        threadSearcher.set(inTransaction(new IndexAction<IndexSearcher>() {
          public IndexSearcher run() throws IOException {
            searcherManager.maybeRefresh();
            return searcherManager.acquire();
          }
        }));
      } catch (IOException e) {
        depth[0]--;
        throw new IllegalStateException("Can't open the text index for searching", e);
      }
    }
  }

  public void endSearch() {
    int[] depth = threadSearchDepth.get();
    if (depth[0] == 0) {
      throw new IllegalStateException("endSearch() without beginSearch()");
    }
    if (--depth[0] == 0) {
      IndexSearcher searcher = threadSearcher.get();
      threadSearcher.remove();
      try {
        searcherManager.release(searcher);
      } catch (IOException e) {
        log.error("Can't release the text index searcher", e);
      }
    }
  }

  @Override
  public void setSimilarityIgnoredField(String entityType, String fieldName) {
    Set<String> fields = similarityIgnored.get(entityType);
    if (fields == null) {
      fields = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<String, Boolean>());
      Set<String> existing = similarityIgnored.putIfAbsent(entityType, fields);
      if (existing != null) {
        fields = existing;
      }
    }
    fields.add(fieldName);
  }

  /**
   * The ids of the entities of the sample's type (or its sub types) whose text is most like the
   * sample's current text, best first, at most max of them; the fields set as ignored for
   * similarity don't count.
   */
  public List<EntityId> findSimilar(final Entity sample, int max) {
    return findSimilar(sample, max, Float.NEGATIVE_INFINITY);
  }

  /** Like findSimilar(sample, max), but only the entities whose similarity score is at least minScore. */
  public List<EntityId> findSimilar(final Entity sample, int max, float minScore) {
    TextIndexEntityMetaData md = metaData.getEntityMetaData(sample.getType());
    if (md == null) {
      return Collections.emptyList();
    }
    Set<String> ignored = new java.util.HashSet<String>();
    for (String t : thisAndSuperTypes(sample.getType())) {
      Set<String> i = similarityIgnored.get(t);
      if (i != null) {
        ignored.addAll(i);
      }
    }
    // the fields' extractors read the model in the store's session, as when the sample was indexed
    TransientStoreSession session = store.getThreadSession();
    Entity source = sample instanceof TransientEntity || session == null ? sample : session.newEntity(sample);
    final Map<String, java.util.Collection<Object>> texts = new HashMap<String, java.util.Collection<Object>>();
    for (String field : md.getFieldNames()) {
      if (ignored.contains(field)) {
        continue;
      }
      String text = text(source, md, field);
      if (text != null && !text.isEmpty()) {
        texts.put(field, Collections.<Object>singletonList(text));
      }
    }
    if (texts.isEmpty()) {
      return Collections.emptyList();
    }
    Query like;
    try {
      like = inTransaction(new IndexAction<Query>() {
        public Query run() throws IOException {
          IndexSearcher own = threadSearcher.get();
          IndexSearcher searcher = own != null ? own : searcherManager.acquire();
          try {
            MoreLikeThis mlt = new MoreLikeThis(searcher.getIndexReader());
            mlt.setAnalyzer(analyzer);
            mlt.setFieldNames(texts.keySet().toArray(new String[texts.size()]));
            mlt.setMinTermFreq(1);
            mlt.setMinDocFreq(1);
            return mlt.like(texts);
          } finally {
            if (own == null) {
              searcherManager.release(searcher);
            }
          }
        }
      });
    } catch (IOException e) {
      throw new IllegalStateException("Can't search the text index", e);
    }
    Query query = new BooleanQuery.Builder()
        .add(like, BooleanClause.Occur.MUST)
        .add(new TermInSetQuery(TYPE, typeAndSubTypes(sample.getType())), BooleanClause.Occur.FILTER)
        .add(new org.apache.lucene.search.TermQuery(new Term(ID, sample.getId().toString())), BooleanClause.Occur.MUST_NOT)
        .build();
    return ids(query, max, minScore);
  }

  private List<String> thisAndSuperTypes(String type) {
    List<String> result = new ArrayList<String>();
    result.add(type);
    ModelMetaData mmd = store.getModelMetaData();
    EntityMetaData emd = mmd == null ? null : mmd.getEntityMetaData(type);
    if (emd != null) {
      for (String t : emd.getThisAndSuperTypes()) {
        if (!result.contains(t)) {
          result.add(t);
        }
      }
    }
    return result;
  }

  @Override
  public boolean matchesQuery(Entity entity, String text) {
    return matches(entity, text, ALL);
  }

  @Override
  public boolean matchesQuery(Entity entity, String text, String fieldName) {
    return matches(entity, text, fieldName);
  }

  /** Indexes the entity's current text alone in memory and runs the query on it. */
  private boolean matches(Entity entity, String text, String field) {
    Query q = text == null ? null : query(text, field);
    if (q == null) {
      return false;
    }
    Document doc = document(entity, languages());
    if (doc == null) {
      return false;
    }
    RAMDirectory memory = new RAMDirectory();
    try {
      IndexWriter w = new IndexWriter(memory, new IndexWriterConfig(analyzer));
      try {
        w.addDocument(doc);
      } finally {
        w.close();
      }
      DirectoryReader reader = DirectoryReader.open(memory);
      try {
        return new IndexSearcher(reader).count(q) > 0;
      } finally {
        reader.close();
      }
    } catch (IOException e) {
      throw new IllegalStateException("Can't match " + entity + " against " + text, e);
    } finally {
      memory.close();
    }
  }

  // ---- state

  @Override
  public boolean isSuspended() {
    return suspended;
  }

  @Override
  public void suspendIndexing() {
    suspended = true;
  }

  @Override
  public void resumeIndexing() {
    suspended = false;
    queueIndexing();
  }

  @Override
  public int pendingDocs() {
    synchronized (pending) {
      return pending.size();
    }
  }

  @Override
  public long getStoreSize() {
    return environment.getStatistics().getStatisticsItem(EnvironmentStatistics.Type.DISK_USAGE).getTotal();
  }

  /** Stops indexing, waits for the running job and closes the index. */
  public void close() {
    store.removeListener(this);
    processor.finish();
    try {
      inTransaction(new IndexAction<Void>() {
        public Void run() throws IOException {
          searcherManager.close();
          writer.close();
          directory.close();
          return null;
        }
      });
    } catch (IOException e) {
      log.error("Can't close the text index", e);
    } finally {
      environment.close();
    }
  }

  // ---- languages

  /** Switches the language on or off (null: off); a change builds the index anew. */
  private void use(Language l, Boolean use) {
    boolean changed;
    synchronized (languages) {
      changed = Boolean.TRUE.equals(use) ? languages.add(l) : languages.remove(l);
    }
    if (changed) {
      queueRebuild();
    }
  }

  @Override
  public void setUseRussianStemmer(Boolean use) {
    use(Language.RUSSIAN, use);
  }

  @Override
  public void setUseGermanStemmer(Boolean use) {
    use(Language.GERMAN, use);
  }

  @Override
  public void setUseFrenchStemmer(Boolean use) {
    use(Language.FRENCH, use);
  }

  @Override
  public void setUseSpanishStemmer(Boolean use) {
    use(Language.SPANISH, use);
  }

  @Override
  public void setUseItalianStemmer(Boolean use) {
    use(Language.ITALIAN, use);
  }

  @Override
  public void setUsePortugueseStemmer(Boolean use) {
    use(Language.PORTUGUESE, use);
  }

  @Override
  public void setUseDutchStemmer(Boolean use) {
    use(Language.DUTCH, use);
  }

  @Override
  public void setUseSwedishStemmer(Boolean use) {
    use(Language.SWEDISH, use);
  }

  @Override
  public void setUseFinishStemmer(Boolean use) {
    use(Language.FINNISH, use);
  }

  @Override
  public void setUseDanishStemmer(Boolean use) {
    use(Language.DANISH, use);
  }

  @Override
  public void setUseNorwegianStemmer(Boolean use) {
    use(Language.NORWEGIAN, use);
  }

  @Override
  public void setUseCzechStemmer(Boolean use) {
    use(Language.CZECH, use);
  }

  @Override
  public void setUsePolishStemmer(Boolean use) {
    use(Language.POLISH, use);
  }

  @Override
  public void setUseLatvianStemmer(Boolean use) {
    use(Language.LATVIAN, use);
  }

  @Override
  public void setUseGreekStemmer(Boolean use) {
    use(Language.GREEK, use);
  }

  @Override
  public void setUseTurkishStemmer(Boolean use) {
    use(Language.TURKISH, use);
  }

  @Override
  public void setUseArabicStemmer(Boolean use) {
    use(Language.ARABIC, use);
  }

  @Override
  public void setUseChineseStemmer(Boolean use) {
    use(Language.CHINESE, use);
  }

  @Override
  public void setUseJapaneseStemmer(Boolean use) {
    use(Language.JAPANESE, use);
  }

  @Override
  public void setUseKoreanStemmer(Boolean use) {
    use(Language.KOREAN, use);
  }
}
