/*
 * Describes a training word set: its kind, source, order, count, auto text-to-speech flag and
 * title. A set can be moved between components through a Bundle or a Parcel. Source codes are
 * negative constants, and subclasses for favorites, bookmarks, history and random sets add fields
 * for their source. loadFromBundle rebuilds an instance from keyed values and picks the subclass
 * from type and source. Parcel support writes the base fields first, then subclasses with extra
 * fields append them. Each subclass's Parcel constructor reads them back in the same order, so the
 * writer and reader must be kept in step.
 */
package com.bravolor.mainmodel.helper.training;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Set implements Parcelable {
    /**
     * loadFromBundle picks a subclass only for TYPE_DYNAMIC; any other type yields a plain Set.
     */
    public static final int TYPE_DYNAMIC = 1;
    public static final int TYPE_STATIC = 2;

    /**
     * loadFromBundle maps HISTORY, BOOKMARK and RANDOM to subclasses; FAVORITE and any other value
     * yield a plain Set.
     */
    public static final int SOURCE_FAVORITE = -1;
    public static final int SOURCE_BOOKMARK = -2;
    public static final int SOURCE_HISTORY = -3;
    public static final int SOURCE_RANDOM = -4;

    /**
     * Stored in order as given; nothing here checks that the value is one of these.
     */
    public static final int ORDER_RANDOM = 1;
    public static final int ORDER_TOP_DOWN = 2;

    public int type;
    public int source;
    public int order;
    public int count;
    public boolean automaticallyTTS;

    /**
     * Private, yet still carried by the copy constructor, the Parcel code and loadFromBundle.
     */
    private String title;

    public Set(int type, int source) {
        this.type = type;
        this.source = source;
    }

    /**
     * Copies only the base fields. Subclass data such as bookmarks, historyType or categories is
     * not copied, so BookmarkSet(Set) starts with bookmarks null.
     */
    public Set (Set set) {
        this.type = set.type;
        this.source = set.source;
        this.order = set.order;
        this.count = set.count;
        this.automaticallyTTS = set.automaticallyTTS;
        this.title = set.title;
    }

    /**
     * Leaves every field at 0, false or null; subclass constructors then set type and source.
     */
    public Set() {
    }

    /**
     * Has no fields of its own, so it relies on the inherited writeToParcel and the base Parcel
     * constructor.
     */
    public static class FavoriteSet extends Set {
        public FavoriteSet() {
            super();
            type = TYPE_DYNAMIC;
            source = SOURCE_FAVORITE;
        }

        protected FavoriteSet(Parcel in) {
            super(in);
        }

        /**
         * Needed so that reading from a Parcel yields a FavoriteSet rather than a plain Set.
         */
        public static final Creator<FavoriteSet> CREATOR = new Creator<FavoriteSet>() {
            @Override
            public FavoriteSet createFromParcel(Parcel source) {
                return new FavoriteSet(source);
            }

            @Override
            public FavoriteSet[] newArray(int size) {
                return new FavoriteSet[size];
            }
        };
    }

    public static class BookmarkSet extends Set {
        public List<Integer> bookmarks;

        public BookmarkSet() {
            super();
            type = TYPE_DYNAMIC;
            source = SOURCE_BOOKMARK;
        }

        /**
         * Creates the list on first use; ids keep their call order and duplicates are kept.
         */
        public void addBookmarkId(int id) {
            if (bookmarks == null)
                bookmarks = new ArrayList<>();
            bookmarks.add(id);
        }

        public BookmarkSet(int type, int source) {
            super(type, source);
        }

        public BookmarkSet(Set set) {
            super(set);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Written after the base fields; the Parcel constructor below reads the list at the
            // same position.
            dest.writeList(bookmarks);
        }

        protected BookmarkSet(Parcel in) {
            super(in);
            bookmarks = in.readArrayList(Integer.class.getClassLoader());
        }

        public static final Creator<BookmarkSet> CREATOR = new Creator<BookmarkSet>() {
            @Override
            public BookmarkSet createFromParcel(Parcel source) {
                return new BookmarkSet(source);
            }

            @Override
            public BookmarkSet[] newArray(int size) {
                return new BookmarkSet[size];
            }
        };
    }

    public static class HistorySet extends Set {
        /**
         * loadFromBundle copies historyType and timeInterval from the bundle without checking them
         * against these codes.
         */
        public static final int TYPE_DAY = 1;
        public static final int TYPE_WEEK = 2;
        public static final int TYPE_MONTH = 3;
        public static final int TYPE_ALL = 4;

        public int historyType;
        public int timeInterval;

        public HistorySet() {
            super();
            type = TYPE_DYNAMIC;
            source = SOURCE_HISTORY;
        }

        public HistorySet(int type, int source) {
            super(type, source);
        }

        public HistorySet(Set set) {
            super(set);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Two ints appended after the base fields, read back by the constructor in the same
            // order.
            dest.writeInt(historyType);
            dest.writeInt(timeInterval);
        }

        protected HistorySet(Parcel in) {
            super(in);
            historyType = in.readInt();
            timeInterval = in.readInt();
        }

        public static final Creator<HistorySet> CREATOR = new Creator<HistorySet>() {
            @Override
            public HistorySet createFromParcel(Parcel source) {
                return new HistorySet(source);
            }

            @Override
            public HistorySet[] newArray(int size) {
                return new HistorySet[size];
            }
        };
    }

    public static class RandomSet extends Set {
        /**
         * Package-private. loadFromBundle defaults it to 2 when the "language" key is absent.
         */
        int language;
        public List<Integer> categories;

        public RandomSet() {
            super();
            type = TYPE_DYNAMIC;
            source = SOURCE_RANDOM;
        }

        public RandomSet(int type, int source) {
            super(type, source);
        }

        public RandomSet(Set set) {
            super(set);
        }

        public void addCategoryId(int id) {
            if (categories == null)
                categories = new ArrayList<>();
            categories.add(id);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // language goes before categories, matching the read order in the Parcel constructor.
            super.writeToParcel(dest, flags);
            dest.writeInt(language);
            dest.writeList(categories);
        }

        protected RandomSet(Parcel in) {
            super(in);
            language = in.readInt();
            categories = in.readArrayList(Integer.class.getClassLoader());
        }

        public static final Creator<RandomSet> CREATOR = new Creator<RandomSet>() {
            @Override
            public RandomSet createFromParcel(Parcel source) {
                return new RandomSet(source);
            }

            @Override
            public RandomSet[] newArray(int size) {
                return new RandomSet[size];
            }
        };
    }

    public int getType() { return type; }

    public int getSource() {
        return source;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setAutomaticallyTTS(boolean automaticallyTTS) {
        this.automaticallyTTS = automaticallyTTS;
    }

    public boolean isAutomaticallyTTSEnabled() {
        return this.automaticallyTTS;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Reads the keys type, source, order, count, title and automatically_tts. A missing int gives
     * 0, a missing boolean gives false and a missing title gives null.
     */
    public static Set loadFromBundle(Bundle bundle) {
        int type = bundle.getInt("type");
        int source = bundle.getInt("source");
        int order = bundle.getInt("order");
        int count = bundle.getInt("count");
        String title = bundle.getString("title");
        boolean automaticallyTTS = bundle.getBoolean("automatically_tts");

        Set set = null;
        // Example: type 1, source -2, bookmark_count 2, bookmark_0 7 and bookmark_1 9 give a
        // BookmarkSet with bookmarks [7, 9].
        if (type == Set.TYPE_DYNAMIC) {
            if (source == Set.SOURCE_HISTORY) {
                Set.HistorySet historySet = new Set.HistorySet(type, source);
                historySet.historyType = bundle.getInt("history_type");
                historySet.timeInterval = bundle.getInt("history_time_interval");
                set = historySet;
            } else if (source == Set.SOURCE_BOOKMARK) {
                Set.BookmarkSet bookmarkSet = new Set.BookmarkSet(type, source);
                // bookmarks is always non-null here, even when bookmark_count is 0 or missing.
                bookmarkSet.bookmarks = new ArrayList<>();
                int bookmarkCount = bundle.getInt("bookmark_count", 0);
                if (bookmarkCount > 0) {
                    for (int i = 0; i < bookmarkCount; ++i)
                        bookmarkSet.bookmarks.add(bundle.getInt("bookmark_" + i));
                }
                set = bookmarkSet;
            } else if (source == Set.SOURCE_RANDOM) {
                Set.RandomSet randomSet = new Set.RandomSet(type, source);
                randomSet.language = bundle.getInt("language", 2);
                set = randomSet;
            }
        }

        // Covers TYPE_STATIC, FAVORITE and any unmatched source, which all become a plain Set.
        if (set == null)
            set = new Set(type, source);

        // The common fields are applied after the subclass is chosen, so every kind gets them.
        set.setOrder(order);
        set.setCount(count);
        set.setAutomaticallyTTS(automaticallyTTS);
        set.setTitle(title);

        return set;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.source);
        dest.writeInt(this.order);
        dest.writeInt(this.count);
        // The boolean is stored as byte 1 or 0; the reader treats any nonzero byte as true.
        dest.writeByte(this.automaticallyTTS ? (byte) 1 : (byte) 0);
        dest.writeString(this.title);
    }

    /**
     * Must read in exactly the order writeToParcel writes. Subclasses call this first and then
     * read their own fields.
     */
    protected Set(Parcel in) {
        this.type = in.readInt();
        this.source = in.readInt();
        this.order = in.readInt();
        this.count = in.readInt();
        this.automaticallyTTS = in.readByte() != 0;
        this.title = in.readString();
    }

    public static final Creator<Set> CREATOR = new Creator<Set>() {
        @Override
        public Set createFromParcel(Parcel source) {
            return new Set(source);
        }

        @Override
        public Set[] newArray(int size) {
            return new Set[size];
        }
    };
}
