#!/usr/bin/env python3
"""Developer tool: writes every Android resource that the Java code (src/main/java, stubs/java) refers to
and src/main/res lacks, in its plainest working form, then rewrites the manifest (build/manifest.py).
Resources already in src/main/res or in an unpacked AAR (target/aar/*/res) are left alone, so re-running
only adds new names and hand-written files stay; only layouts that still carry the MARK line are written
again (so that they take up views that new classes look up).  Usage: build/resgen.py   (then build/resources.sh)
- string: the name as a phrase, with %s/%d placeholders where the code formats it
- layout: a vertical LinearLayout holding, for each id the code looks up in it, a view of the class the
  code casts it to or stores it in (else guessed from what the code calls on it, else from the id's name),
  each with a place and a size on a 1080x1920 screen: the title bar on top (its own ids stay in its layout),
  a view inside the group the code looks it up in or whose name it shares, a group the code sets a click
  listener on with a label and 48dp, thumbnails with a size, a screen's only list filling it, a screen whose
  views pass the bottom scrolling under its title bar, tab bars 56dp high with dark titles
- id: ids no layout declares go to values/ids.xml
- drawable, mipmap: a small PNG, one solid circle or rounded square, coloured by name and state
- color, dimen, style, anim: picked from the name"""
import glob, hashlib, os, re, struct, zlib
from collections import defaultdict
from xml.sax.saxutils import escape, quoteattr

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(BASE, 'src/main/res')
ANDROID = 'xmlns:android="http://schemas.android.com/apk/res/android"'
LIT = re.compile(r'//[^\n]*|/\*.*?\*/|"(?:\\.|[^"\\\n])*"|\'(?:\\.|[^\'\\\n])*\'', re.S)
MARK = '<!-- written by build/resgen.py; remove this line to keep the file as it is -->'
REF = re.compile(r'(?<![\w.$])R\s*\.\s*(\w+)\s*\.\s*(\w+)')


def h(name, n):
    return int(hashlib.md5(name.encode()).hexdigest(), 16) % n


def words(name):
    w = re.sub(r'([a-z])([A-Z])', r'\1 \2', name).replace('_', ' ').strip().lower()
    return w[:1].upper() + w[1:]


# ---------------------------------------------------------------- reading the code
class Src:
    def __init__(self, path):
        raw = open(path, encoding='utf-8', errors='replace').read()
        raw = re.sub(r'[\w.]*getIdentifier\([^,()]+,\s*"(\w+)"\s*,\s*"(\w+)"\s*\)', r'R.\1.\2', raw)
        # comments out, string literals blanked so that brackets inside them do not count
        self.t = LIT.sub(lambda m: ' ' if m.group().startswith('/') else m.group()[0] * 2, raw)
        self.cls = os.path.basename(path)[:-5]
        self.imports = dict((m.group(2), m.group(1) + m.group(2))
                            for m in re.finditer(r'^import\s+([\w.]+\.)([A-Z]\w*)\s*;', self.t, re.M))
        m = re.search(r'^package\s+([\w.]+)', self.t, re.M)
        self.pkg = m.group(1) if m else ''

    def call(self, pos):
        """The call whose argument list holds pos: (name, receiver, start of name, args as (start, text))."""
        depth, i = 0, pos - 1
        while i >= 0:
            c = self.t[i]
            if c in ')]}':
                depth += 1
            elif c in '([{':
                if depth == 0:
                    if c != '(':
                        return None
                    k = max(0, i - 200)
                    m = re.search(r'(?:([\w$]+|\))\s*\.\s*)?([\w$]+)\s*(?:<[^<>()]*>)?\s*$', self.t[k:i])
                    if not m:
                        return None
                    return m.group(2), m.group(1), k + m.start(2), self.args(i)
                depth -= 1
            elif c == ';' and depth == 0:
                return None
            i -= 1
        return None

    def args(self, open_at):
        out, depth, start = [], 0, open_at + 1
        for j in range(open_at + 1, len(self.t)):
            c = self.t[j]
            if c in '([{':
                depth += 1
            elif c in ')]}':
                if depth == 0:
                    out.append(self.arg(start, j))
                    return out
                depth -= 1
            elif c == ',' and depth == 0:
                out.append(self.arg(start, j))
                start = j + 1
        return out

    def arg(self, i, j):
        seg = self.t[i:j]
        return i + len(seg) - len(seg.lstrip()), seg.strip()

    def decl_type(self, var):
        m = re.search(r'\b([A-Z][\w.]*)(?:<[^;=(){}]*?>)?\s+' + re.escape(var) + r'\s*[;=,)]', self.t)
        return m.group(1) if m else None

    def is_int(self, expr):
        terms = [x.strip() for x in re.split(r'[-+*/%]', expr) if x.strip()]
        def one(x):
            if re.fullmatch(r'\d+[lL]?|\(int\).*|.*\.(size|getCount|length|indexOf)\(\)|.*\.length', x):
                return True
            return bool(re.fullmatch(r'[\w$]+', x)) and bool(re.search(
                r'\b(int|long|short|Integer|Long)\s+' + re.escape(x) + r'\b', self.t))
        return bool(terms) and all(one(x) for x in terms)


def java_sources():
    paths = sorted(glob.glob(BASE + '/src/main/java/**/*.java', recursive=True) +
                   glob.glob(BASE + '/stubs/java/**/*.java', recursive=True))
    return [Src(p) for p in paths]


def defined(res_dirs):
    """type -> names already defined in these res folders."""
    have = defaultdict(set)
    for res in res_dirs:
        for d in glob.glob(res + '/*/'):
            kind = os.path.basename(d.rstrip('/')).split('-')[0]
            for f in glob.glob(d + '*'):
                if kind == 'values':
                    text = open(f, errors='replace').read()
                    for m in re.finditer(r'<([\w-]+)((?:\s+[\w:]+="[^"]*")*)\s*/?>', text):
                        name = re.search(r'\bname="([^"]+)"', m.group(2))
                        typ = re.search(r'\btype="(\w+)"', m.group(2))
                        tag = {'string-array': 'array', 'integer-array': 'array', 'item': typ and typ.group(1)}.get(
                            m.group(1), m.group(1))
                        if name and tag:
                            have[tag].add(name.group(1).replace('.', '_'))
                elif not (kind == 'layout' and MARK in open(f, errors='replace').read()):
                    have[kind].add(os.path.basename(f).split('.')[0])
                    if kind == 'layout':
                        have['id'].update(re.findall(r'@\+id/(\w+)', open(f, errors='replace').read()))
    return have


# ---------------------------------------------------------------- views of layouts
WIDGETS = set('View TextView Button ImageView ImageButton EditText CheckBox RadioButton RadioGroup Switch '
              'ToggleButton ProgressBar SeekBar RatingBar ListView GridView ExpandableListView ScrollView '
              'HorizontalScrollView LinearLayout RelativeLayout FrameLayout TableLayout GridLayout Spinner '
              'VideoView WebView SurfaceView TextureView CheckedTextView AutoCompleteTextView ViewFlipper '
              'ViewSwitcher Chronometer NumberPicker Space ViewStub'.split())
ABSTRACT = {'ViewGroup': 'LinearLayout', 'AbsListView': 'ListView', 'AdapterView': 'ListView',
            'CompoundButton': 'CheckBox', 'AbsSeekBar': 'SeekBar', 'Checkable': 'CheckBox',
            'BaseHeaderView': 'com.lenovo.smartpan.widget.refresh.NormalHeaderView',
            'BaseFooterView': 'com.lenovo.smartpan.widget.refresh.NormalFooterView'}
BY_CALL = {'setText': 'TextView', 'setTextColor': 'TextView', 'setTextViewText': 'TextView',
           'setImageResource': 'ImageView', 'setImageViewResource': 'ImageView', 'setChecked': 'CheckBox',
           'setOnCheckedChangeListener': 'CheckBox', 'setProgress': 'ProgressBar', 'add': 'FrameLayout',
           'replace': 'FrameLayout'}
BY_NAME = [(r'^frame|fragment_content', 'FrameLayout'),
           (r'^(layout|ll|rl|fl|lay|container|content)|_(layout|layer|container)$', 'LinearLayout'),
           (r'^(iv|img|image|icon|pic|avatar|user_photo)|_(iv|img|icon|image|photo|pic)$', 'ImageView'),
           (r'^ibtn', 'ImageButton'), (r'^(btn|button)', 'Button'), (r'^(et|edit)_', 'EditText'),
           (r'^(cb|check)', 'CheckBox'), (r'^(rb|radio)_', 'RadioButton'), (r'^(sb|seek)', 'SeekBar'),
           (r'recycler|^rv_', 'androidx.recyclerview.widget.RecyclerView'), (r'^(lv|list)', 'ListView'),
           (r'^(gv|grid)', 'GridView'), (r'progress', 'ProgressBar'), (r'web', 'WebView'),
           (r'pager', 'androidx.viewpager.widget.ViewPager'), (r'^(line|divider)', 'View')]
# lists and the like get a fixed height, so that they lay out items however much stands above them;
# fragment containers and pagers take the height that is left
BIG = re.compile(r'(Recycler|ListView|GridView|Pager|WebView|ScrollView|Refresh|MapView|VideoView|VideoPlayer|'
                 r'Banner|StickyGrid)')
FILL = re.compile(r'Pager')


def resolve(src, typ):
    """Class name as written in layout XML for a Java type seen in src."""
    typ = ABSTRACT.get(typ, typ)
    if '.' in typ and typ.split('.')[0][:1].isupper():       # Outer.Inner
        outer, inner = typ.split('.', 1)
        return resolve(src, outer) + '$' + inner.replace('.', '$')
    if '.' in typ:
        return typ
    fq = src.imports.get(typ)
    if fq:
        return typ if re.match(r'android\.(widget|view|webkit)\.\w+$', fq) else fq
    return typ if typ in WIDGETS else (src.pkg + '.' + typ if src.pkg else typ)


def view_type(src, pos, name):
    """(strength, class) of the view that the R.id reference at pos is."""
    c = src.call(pos)
    if c and c[0] in ('findViewById', '$', 'getView'):
        pre = src.t[max(0, c[2] - 200):c[2]]
        m = re.search(r'\(\s*([A-Z][\w.]*)\s*\)\s*(?:[\w$]+\s*\.\s*)?$', pre)
        if m:
            return 2, resolve(src, m.group(1))
        m = re.search(r'(?:\b([A-Z][\w.]*)(?:<[^;=]*?>)?\s+)?([\w$]+)\s*=\s*(?:\([^()]*\)\s*)?'
                      r'(?:[\w$]+\s*\.\s*)?$', pre)
        if m:
            t = m.group(1) or src.decl_type(m.group(2))
            if t and len(t) > 1 and t != 'View':
                return 2, resolve(src, t)
    elif c and c[0] in BY_CALL and c[3] and c[3][0][0] <= pos < c[3][0][0] + len(c[3][0][1]):
        return 1, BY_CALL[c[0]]
    for rx, cls in BY_NAME:
        if re.search(rx, name):
            return 0, cls
    return 0, 'TextView'


def layouts_of_ids(srcs):
    """layout -> {id: [(strength, class)]}: which views each layout must hold; id -> class of its parent."""
    classes = {s.cls: s for s in srcs}
    own, content, delegated, handed, found, parents = {}, {}, defaultdict(set), defaultdict(list), [], {}
    inside, owns = {}, {}
    views = defaultdict(lambda: defaultdict(list))
    for s in srcs:
        own[s], content[s] = [], []
        for m in REF.finditer(s.t):
            if m.group(1) != 'layout':
                continue
            c, name = s.call(m.start()), m.group(2)
            if c is None or c[0] in ('setContentView', 'super', 'addItemType', 'RemoteViews') or \
                    c[0].endswith('inflate'):
                own[s].append(name)
                assigned = c and re.search(r'=\s*[\w$.()\s]*$', s.t[max(0, c[2] - 120):c[2]])
                if c is None or c[0] == 'setContentView' or (c[0].endswith('inflate') and not assigned):
                    content[s].append(name)
            elif c[0][:1].isupper() and c[0] in classes:
                delegated[classes[c[0]]].add(name)
            else:   # handed to a library (a guide layer, ...), which inflates it and passes the view back
                handed[s].append((m.start(), name))
    for s in srcs:
        mine = list(dict.fromkeys(own[s])) or sorted(delegated[s])
        main = list(dict.fromkeys(content[s])) or mine
        if not mine:
            continue
        owns[(s.pkg + '.' if s.pkg else '') + s.cls] = mine
        params = [(m.start(), m.group(1))
                  for m in re.finditer(r'[(,]\s*(?:final\s+)?[\w.]+\s+(\w+)\s*(?=[,)])', s.t)]
        inflated = [(m.start(), m.group(1), m.group(2)) for m in re.finditer(
            r'([\w$]+)\s*=\s*[^;=]*?inflate\s*\([^;]*?R\.layout\.(\w+)', s.t)]
        for m in REF.finditer(s.t):
            if m.group(1) != 'id':
                continue
            c, where = s.call(m.start()), mine
            if c and c[0] in ('setTag', 'getTag', 'setTagId'):
                continue
            # an id only compared with (case R.id.x:, == R.id.x) is placed only if no lookup places it
            weak = re.search(r'(case|[=!]=)\s*$', s.t[max(0, m.start() - 30):m.start()]) or \
                re.match(r'\s*[=!]=', s.t[m.end():])
            if c and c[0] in ('findViewById', '$'):
                var = c[1] if c[0] == 'findViewById' else (
                    c[3][0][1] if len(c[3]) > 1 and 'R.id.' not in c[3][0][1] else None)
                hits = [(p, lay) for p, v, lay in inflated if v == var and p < m.start()] or \
                       [(0, lay) for p, v, lay in inflated if v == var]
                # a method parameter of that name declared after the inflating line hides it
                hits = [lay for p, lay in hits if not any(p < q < m.start() for q, v in params if v == var)]
                if var and not hits:   # some other view: a layout handed to a library just before?
                    hits = [lay for p, lay in handed[s] if m.start() - 800 < p < m.start()]
                    g = re.search(r'\b%s\s*=\s*[^;]*?R\.id\.(\w+)' % re.escape(var), s.t)
                    if g and not hits and g.group(1) != m.group(2):   # looked up inside another view
                        inside[m.group(2)] = g.group(1)
                where = hits[-1:] if hits else main
            found += [(lay, m.group(2), view_type(s, m.start(), m.group(2)), weak) for lay in where]
        # (RelativeLayout.LayoutParams) v.getLayoutParams() needs v inside a RelativeLayout
        for m in re.finditer(r'\((\w+)\.LayoutParams\)\s*(?:[\w$]+\.)*([\w$]+)\s*\.\s*getLayoutParams',
                             s.t):
            a = re.search(r'\b%s\s*=\s*[^;]*?R\.id\.(\w+)' % re.escape(m.group(2)), s.t)
            if a:
                parents[a.group(1)] = m.group(1)
    placed = {vid for _, vid, _, weak in found if not weak}
    for lay, vid, typ, weak in found:
        if not weak or vid not in placed:
            views[lay][vid].append(typ)
    # a view of a class that inflates its own layout brings that layout's ids along
    owned = dict((cls, {v for lay in lays for v in views.get(lay, {})}) for cls, lays in owns.items())
    return views, parents, inside, owned


def clickables(srcs):
    """ids of the views the code sets a click listener on."""
    out = set()
    for s in srcs:
        for m in REF.finditer(s.t):
            if m.group(1) != 'id':
                continue
            c = s.call(m.start())
            if c and c[0] == 'addOnClickListener':
                out.add(m.group(2))
            elif c and c[0] == '$':
                k = next((i for i, a in enumerate(c[3]) if a[0] <= m.start() < a[0] + len(a[1])), None)
                if k is not None and len(c[3]) > k + 1 and not re.search(
                        r'GONE|VISIBLE|INVISIBLE|^\d+$', c[3][k + 1][1]):
                    out.add(m.group(2))
        for m in re.finditer(r'R\.id\.(\w+)\s*\)\s*\)?\s*\.\s*setOn(?:Long|CheckedChange)?(?:Click)?Listener', s.t):
            out.add(m.group(1))
        for m in re.finditer(r'([\w$]+)\s*=\s*[^;=]*?R\.id\.(\w+)[^;]*;', s.t):
            if re.search(r'(?<![\w$])%s\s*\.\s*setOn(?:Long|CheckedChange)?(?:Click)?Listener\s*\(' % re.escape(m.group(1)), s.t):
                out.add(m.group(2))
    return out


def pick(types):
    rank = {'View': 0, 'TextView': 1, 'ImageView': 1, 'LinearLayout': 1}
    return max(types, key=lambda t: (t[0], rank.get(t[1], 2), types.count(t)))[1]


GROUP = re.compile(r'^(LinearLayout|RelativeLayout|FrameLayout|TableLayout|GridLayout|ViewGroup|\w*ConstraintLayout|'
                   r'\w*CardView)$')
# words of an id that tell its kind, not what it is about
KIND_WORDS = set('layout ll rl fl lay lt container view group tv txt text iv img btn ibtn button cb rb et edit item '
                 'info the'.split())
THUMB = re.compile(r'thumb|pic|photo|cover|img|image|avatar|icon|head|preview|face|poster')


def id_words(vid):
    return set(t for t in vid.lower().split('_') if t and t not in KIND_WORDS)


def is_group(vid, cls):
    simple = cls.split('.')[-1].split('$')[-1]
    return bool(GROUP.match(simple)) and not (simple == 'FrameLayout' and re.search(r'frame|content|fragment', vid)) \
        and not BIG.search(cls) and not FILL.search(cls)


def label(vid, strings):
    bare = re.sub(r'^(tv|txt|text|btn|button|ibtn|cb|rb|et|title|layout|ll|rl|fl|lay|lt|item)_', '', vid)
    bare = re.sub(r'_(layout|ll|rl|container|layer)$', '', bare)
    return next(('@string/' + n for n in (bare, vid) if n in strings), escape(words(bare)))


def view_xml(vid, cls, strings, indent='    ', children='', nested=False, grid=False, clicked=False, tall=False,
             grow=False):
    simple = cls.split('.')[-1].split('$')[-1]
    fill = FILL.search(cls) or cls == 'FrameLayout' and re.search(r'frame|content', vid) or grow
    big = fill or BIG.search(cls) or children and not is_group(vid, cls)
    fill = fill and not tall            # in a scrolling screen a pager gets a fixed height
    wide = big or children or re.search(r'Layout|Group|Bar$|Panel|Card|Toolbar|Tab|Header|Footer', simple) and \
        simple != 'ProgressBar'
    a = ['android:id="@+id/%s"' % vid, 'android:layout_width="%s"' % ('match_parent' if wide else 'wrap_content'),
         'android:layout_height="%s"' % ('match_parent' if big and nested else '0dp' if fill else
                                          '320dp' if big else 'wrap_content')]
    if fill and not nested:
        a.append('android:layout_weight="1"')
    text = label(vid, strings)
    if is_group(vid, cls) and clicked:   # a row the user taps: a finger's height and a word
        a += ['android:minHeight="48dp"', 'android:gravity="center_vertical"', 'android:paddingStart="16dp"',
              'android:paddingEnd="16dp"']
        if 'android:text=' not in children:
            children = '%s    <TextView\n%s        android:layout_width="wrap_content"\n%s        ' \
                       'android:layout_height="wrap_content"\n%s        android:layout_gravity="center_vertical"\n' \
                       '%s        android:text=%s />\n' % ((indent,) * 5 + (quoteattr(text),)) + children
    if simple in ('EditText', 'AutoCompleteTextView') or simple.endswith('EditText'):
        a.append('android:hint=%s' % quoteattr(text))
    elif simple in ('TextView', 'Button', 'CheckBox', 'RadioButton', 'Switch', 'CheckedTextView') or \
            simple.endswith(('TextView', 'Button')) and 'Image' not in simple:
        a.append('android:text=%s' % quoteattr(text))
        if clicked and simple in ('TextView', 'CheckedTextView'):
            a += ['android:minHeight="48dp"', 'android:gravity="center_vertical"']
    elif 'Image' in simple or simple.endswith(('Photo', 'PhotoView')):
        if simple.endswith('ImageView') and THUMB.search(vid):   # a thumbnail: its placeholder may be a colour
            a[1:3] = ['android:layout_width="%s"' % ('match_parent' if grid else '48dp'),
                      'android:layout_height="%s"' % ('100dp' if grid else '48dp')]
            a.append('android:scaleType="centerCrop"')
        elif clicked:
            a[1:3] = ['android:layout_width="48dp"', 'android:layout_height="48dp"']
            a += ['android:padding="12dp"', 'android:contentDescription=%s' % quoteattr(text)]
        a.append('android:src="@drawable/resgen_image"')
    elif simple == 'ProgressBar' and 'loading' not in vid:
        a[1] = 'android:layout_width="match_parent"'
        a.append('style="?android:attr/progressBarStyleHorizontal"')
    elif cls.startswith('com.flyco.tablayout.'):    # a tab bar: a finger's height, dark titles on white
        a[2] = 'android:layout_height="56dp"'
        a += ['xmlns:app="http://schemas.android.com/apk/res-auto"', 'android:background="#FFFFFFFF"',
              'app:tl_textSelectColor="#FF1976D2"', 'app:tl_textUnselectColor="#FF616161"',
              'app:tl_textsize="15sp"', 'app:tl_indicator_color="#FF1976D2"', 'app:tl_underline_color="#FFE0E0E0"',
              'app:tl_underline_height="1dp"']
    elif simple == 'View':
        a[1:3] = ['android:layout_width="match_parent"', 'android:layout_height="1dp"',
                  'android:background="#FFBDBDBD"']
    if children and is_group(vid, cls):
        if simple == 'LinearLayout':
            a.append('android:orientation="vertical"')
        elif len(re.findall(r'(?m)^%s    <\w' % indent, children)) > 1:
            # children of a RelativeLayout or FrameLayout would lie on top of each other: one column
            children = '%s    <LinearLayout\n%s        android:layout_width="match_parent"\n%s        ' \
                       'android:layout_height="wrap_content"\n%s        android:orientation="vertical">\n%s' \
                       '%s    </LinearLayout>\n' % ((indent,) * 4 + (re.sub(r'(?m)^', '    ', children), indent))
    tag = cls if '$' not in cls else 'view class="%s"' % cls
    sep = '\n' + indent + '    '
    if children:
        return '%s<%s%s%s>\n%s%s</%s>\n' % (indent, tag, sep, sep.join(a), children, indent, tag.split()[0])
    return '%s<%s%s%s />\n' % (indent, tag, sep, sep.join(a))


def nesting(items, inside, clicked):
    """id -> id of the group it sits in: the group the code looks it up in, else the one group whose name it
    shares a telling word with (tv_nick_info in layout_account_nick beside layout_account_email), so that hiding
    the group hides it and tapping the group reaches it."""
    groups = [vid for vid, cls in items if is_group(vid, cls)]
    count = defaultdict(int)
    for vid, cls in items:
        for w in id_words(vid):
            count[w] += 1
    up = {}
    for vid, cls in items:
        if BIG.search(cls) or FILL.search(cls) or 'TitleBackLayout' in cls:
            continue
        if inside.get(vid) in groups:
            up[vid] = inside[vid]
            continue
        if is_group(vid, cls):
            continue
        # a switch the user turns (it may show or hide the group) stays outside the group
        mine, best, switch = id_words(vid), [], re.search(r'CheckBox|RadioButton|Switch|Toggle', cls)
        for g in groups:
            theirs = id_words(g)
            # a telling word: in no other group's name, and not in most of the layout's ids
            telling = {w for w in theirs if not any(w in id_words(o) for o in groups if o != g) and
                       (len(items) < 3 or 2 * count[w] <= len(items))}
            if g != vid and telling and telling <= mine and 2 * len(theirs & mine) >= len(theirs) and not (
                    switch and vid in clicked):
                best.append((len(theirs & mine), g))
        best.sort(reverse=True)
        if best and (len(best) == 1 or best[0][0] > best[1][0]):
            up[vid] = best[0][1]
    for vid in list(up):               # no view inside itself
        seen, g = {vid}, up[vid]
        while g in up and g not in seen:
            seen.add(g)
            g = up[g]
        if g in seen:
            del up[vid]
    return up


# rough heights (dp) to tell whether a screen's views pass the bottom of a 1920 high screen
def height(vid, cls, grid):
    simple = cls.split('.')[-1].split('$')[-1]
    if BIG.search(cls):
        return 320
    if 'TitleBackLayout' in cls:
        return 57
    if simple.endswith('ImageView') and THUMB.search(vid):
        return 100 if grid else 48
    return {'TextView': 20, 'Button': 48, 'EditText': 45, 'CheckBox': 32, 'RadioButton': 32, 'Switch': 32,
            'View': 1, 'ProgressBar': 16, 'Spinner': 48}.get(simple, 24)


def layout_xml(name, ids, strings, parents, inside=None, owned=None, clicked=()):
    items = [(vid, pick(types)) for vid, types in ids.items()]
    # ids that a custom view of this layout finds in its own layout (the title bar's) stand there, not here
    theirs = set().union(*[(owned or {}).get(cls, set()) for vid, cls in items]) if items else set()
    items = [i for i in items if i[0] not in theirs]
    items.sort(key=lambda i: 0 if 'TitleBackLayout' in i[1] else 1)     # the title bar on top
    grid = 'grid' in name
    kids = ''
    refresh = next((i for i in items if re.search(r'RefreshLayout$', i[1])), None)
    if refresh:   # a pull-to-refresh layout wraps its header, the list and its footer
        inner = [i for i in items if i is not refresh and re.search(r'Header|Footer|Recycler|ListView|GridView',
                                                                   i[1].split('.')[-1])]
        if 'SwipeRefreshLayout' in refresh[1]:
            inner = [i for i in inner if not re.search(r'Header|Footer', i[1])][:1]
        inner.sort(key=lambda i: 0 if 'Header' in i[1] else 2 if 'Footer' in i[1] else 1)
        items = [i for i in items if i not in inner]
        kids = ''.join(view_xml(v, c, strings, '        ', nested=True) for v, c in inner)
    up = nesting(items, inside or {}, clicked)
    full = name.startswith(('activity', 'fragment'))
    tall = full and sum(height(v, c, grid) + (48 if v in clicked and is_group(v, c) else 0)
                        for v, c in items) > 1800

    # a screen's only list takes the height its other views leave
    lists = [v for v, c in items if v not in up and BIG.search(c) and not re.search(r'Banner|ScrollView', c)]
    grow = lists[0] if full and not tall and len(lists) == 1 and not any(
        FILL.search(c) or c == 'FrameLayout' and re.search(r'frame|content', v) for v, c in items) else None

    def one(vid, cls, indent, top=False):
        inner = ''.join(one(v, c, indent + '    ') for v, c in items if up.get(v) == vid)
        if vid in clicked and inner:    # a box in a row the user taps shows the row's choice; the row takes the tap
            inner = ''.join(re.sub(r'( />\n)$', '\n%s        android:clickable="false"\n%s        '
                                   'android:focusable="false"\\1' % (indent, indent), one(v, c, indent + '    '))
                            if re.search(r'CheckBox|RadioButton|Switch', c) and v not in clicked
                            else one(v, c, indent + '    ') for v, c in items if up.get(v) == vid)
        if refresh and vid == refresh[0]:
            inner = re.sub(r'(?m)^        ', indent + '    ', kids)
        if vid in parents:   # wrapped in the parent class whose LayoutParams the code expects
            size = re.findall(r'android:layout_(?:height|weight)="[^"]*"', view_xml(vid, cls, strings, grid=grid, tall=tall))
            return '%s<%s\n%s    android:layout_width="match_parent"\n%s    %s>\n%s%s</%s>\n' % (
                indent, parents[vid], indent, indent, ('\n%s    ' % indent).join(size),
                view_xml(vid, cls, strings, indent + '    ', inner, True, grid, vid in clicked, tall),
                indent, parents[vid])
        return view_xml(vid, cls, strings, indent, inner, not top, grid, vid in clicked, tall, vid == grow)

    top = [i for i in items if i[0] not in up]
    if tall:     # the title bar stays, the rest scrolls
        head = [i for i in top if 'TitleBackLayout' in i[1]]
        rest = ''.join(one(v, c, '            ', True) for v, c in top if (v, c) not in head)
        body = ''.join(one(v, c, '    ', True) for v, c in head) + (
            '    <ScrollView\n        android:layout_width="match_parent"\n        android:layout_height="0dp"\n'
            '        android:layout_weight="1"\n        android:fillViewport="true">\n\n        <LinearLayout\n'
            '            android:layout_width="match_parent"\n            android:layout_height="wrap_content"\n'
            '            android:orientation="vertical">\n\n%s        </LinearLayout>\n    </ScrollView>\n' % rest)
    else:
        body = ''.join(one(v, c, '    ', True) for v, c in top)
    full = full or 'layout_weight' in body
    across = 'title' in name and not full    # a title bar: one row
    return ('<?xml version="1.0" encoding="utf-8"?>\n%s\n<LinearLayout %s\n    android:layout_width="match_parent"\n'
            '    android:layout_height="%s"\n    android:orientation="%s">\n\n%s</LinearLayout>\n'
            % (MARK, ANDROID, 'match_parent' if full else 'wrap_content', 'horizontal' if across else 'vertical', body))


# ---------------------------------------------------------------- strings
def string_formats(srcs):
    """string name -> list of placeholder kinds ('s' or 'd') for strings that the code formats."""
    fmts = {}
    for s in srcs:
        for m in REF.finditer(s.t):
            if m.group(1) != 'string':
                continue
            c, args = s.call(m.start()), None
            if c and c[0] == 'getString' and len(c[3]) > 1:
                args = c[3][1:]
            elif c and c[0] == 'getString':
                outer = s.call(c[2])
                if outer and outer[0] == 'format':
                    k = 1 if len(outer[3]) > 1 and 'Locale' in outer[3][0][1] else 0
                    if len(outer[3]) > k and outer[3][k][0] <= c[2] < outer[3][k][0] + len(outer[3][k][1]):
                        args = outer[3][k + 1:]
                v = re.search(r'([\w$]+)\s*=\s*(?:[\w$]+\s*(?:\(\s*\))?\s*\.\s*)*$', s.t[max(0, c[2] - 200):c[2]])
                f = args is None and v and re.search(r'\bformat\s*\(\s*(?:[\w.]*Locale[\w.]*\s*,\s*)?' +
                                                      re.escape(v.group(1)) + r'\s*,', s.t[c[2]:])
                if f:
                    every = s.args(s.t.index('(', c[2] + f.start()))
                    args = every[[a for _, a in every].index(v.group(1)) + 1:]
                elif v and re.search(r'(DateFormat|[tT]ime\w*)\s*\([^;]*\b%s\b' % re.escape(v.group(1)),
                                     s.t[c[2]:c[2] + 3000]):
                    fmts[m.group(2)] = ['date']     # a date pattern
            if args and fmts.get(m.group(2)) != ['date']:
                kinds = ['d' if s.is_int(a) else 's' for _, a in args]
                old = fmts.get(m.group(2), [])
                fmts[m.group(2)] = [k if i >= len(old) or old[i] == k else 's'
                                    for i, k in enumerate(kinds)] + old[len(kinds):]
    return fmts


def string_text(name, kinds):
    if kinds == ['date']:
        return 'yyyy-MM-dd'
    text = words(name)
    if len(kinds) == 1:
        text += ': %' + kinds[0]
    elif kinds:
        text += ': ' + ' '.join('%%%d$%s' % (i + 1, k) for i, k in enumerate(kinds))
    text = escape(text).replace('\\', '\\\\').replace("'", "\\'").replace('"', '\\"')
    return '\\' + text if text[:1] in '@?' else text


# ---------------------------------------------------------------- colours, pictures, values
PALETTE = ['#E53935', '#D81B60', '#8E24AA', '#5E35B1', '#3949AB', '#1E88E5', '#039BE5', '#00897B',
           '#43A047', '#7CB342', '#F4511E', '#6D4C41', '#546E7A', '#FB8C00', '#C0CA33', '#00ACC1']
LIGHT = ['#FFF3E0', '#E3F2FD', '#E8F5E9', '#FCE4EC', '#F3E5F5', '#E0F7FA', '#FFFDE7', '#EFEBE9']
NAMED = {'white': '#FFFFFF', 'black': '#000000', 'gray': '#9E9E9E', 'grey': '#9E9E9E', 'red': '#E53935',
         'green': '#43A047', 'orange': '#FB8C00', 'blue': '#1E88E5', 'yellow': '#FDD835', 'primary': '#1976D2',
         'main': '#1976D2', 'purple': '#8E24AA', 'pink': '#D81B60', 'brown': '#6D4C41'}
ON = {'s', 'p', 'selected', 'select', 'sel', 'checked', 'check', 'pressed', 'press', 'on', 'focused', 'active',
      'enabled', 'show', 'play', 'h', '1'}
OFF = {'n', 'normal', 'nor', 'unchecked', 'uncheck', 'unselected', 'off', 'disable', 'disabled', 'false', 'hide',
       'pause', 'un', '0', 'grey', 'unstar'}


def color_value(name):
    tok = name.split('_')
    if 'transparent' in tok:
        return '#00000000'
    alpha = next((int(t) for t in tok if t.isdigit() and 0 < int(t) < 100), None)
    base = next((NAMED[t] for t in tok if t in NAMED and t not in ('main', 'primary')), None)
    if re.search(r'bg|background|page', name) and base in (None, '#9E9E9E'):
        base = '#EEEEEE' if base else LIGHT[h(name, len(LIGHT))]
    elif re.search(r'line|divider', name):
        base = '#E0E0E0'
    elif re.search(r'disable', name):
        base = '#BDBDBD'
    elif re.search(r'text|txt|font', name) and base in (None, '#1976D2'):
        base = '#212121' if not re.search(r'main|primary', name) else '#0D47A1'
    elif base is None:
        base = next((NAMED[t] for t in tok if t in NAMED), PALETTE[h(name, len(PALETTE))])
    return '#%02X%s' % (round(alpha * 2.55), base[1:]) if alpha else base


def picture_colour(name):
    tok = name.split('_')
    state = 'on' if tok[-1] in ON else 'off' if tok[-1] in OFF or 'grey' in tok or 'disable' in name else ''
    key = '_'.join(tok[:-1]) if state and len(tok) > 1 else name
    named = next((NAMED[t] for t in tok if t in NAMED and t not in ('gray', 'grey', 'white')), None)
    if re.search(r'^bg|_bg$|background|^selector_bg|shap', name):
        c = LIGHT[h(key, len(LIGHT))] if not named else mix(named, '#FFFFFF', 0.6)
        return mix(c, '#9E9E9E', 0.5) if state == 'on' else '#EEEEEE' if state == 'off' else c
    c = named or PALETTE[h(key, len(PALETTE))]
    return mix(c, '#E0E0E0', 0.75) if state == 'off' else c


def mix(a, b, f):
    pa, pb = [int(a[i:i + 2], 16) for i in (1, 3, 5)], [int(b[i:i + 2], 16) for i in (1, 3, 5)]
    return '#' + ''.join('%02X' % round(x + (y - x) * f) for x, y in zip(pa, pb))


def png(path, name, size):
    rgb = bytes(int(picture_colour(name)[i:i + 2], 16) for i in (1, 3, 5))
    circle = not re.search(r'^bg|_bg$|background|selector|shap', name) and h(name, 2) == 0
    r, rows = size / 2.0, b''
    for y in range(size):
        row = b'\x00'
        for x in range(size):
            dx, dy = abs(x + 0.5 - r), abs(y + 0.5 - r)
            if circle:
                inside = dx * dx + dy * dy <= (r - 1) ** 2
            else:   # rounded square, corner radius size/6
                k = r - size / 6.0
                inside = (max(dx - k, 0) ** 2 + max(dy - k, 0) ** 2) <= (size / 6.0) ** 2
            row += rgb + b'\xff' if inside else b'\x00\x00\x00\x00'
        rows += row
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0)) +
                chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def dimen_value(name):
    n = re.search(r'(\d+)', name)
    unit = 'sp' if re.search(r'text|font', name) else 'dp'
    return (n.group(1) if n else '1' if re.search(r'line|divider|weight', name) else
            '14' if unit == 'sp' else '8') + unit


def style_xml(name):
    if 'Anim' in name:
        return ('    <style name="%s">\n        <item name="android:windowEnterAnimation">@android:anim/fade_in'
                '</item>\n        <item name="android:windowExitAnimation">@android:anim/fade_out</item>\n'
                '    </style>\n' % name)
    parent = 'Theme.AppCompat.Light.Dialog' if 'Dialog' in name else 'Theme.AppCompat.Light.NoActionBar'
    extra = '        <item name="windowNoTitle">true</item>\n' if 'Dialog' in name else ''
    return '    <style name="%s" parent="%s">\n%s    </style>\n' % (name, parent, extra)


def anim_xml(name):
    tok, ms = name.split('_'), 500 if 'fast' in name else 300
    head = '<?xml version="1.0" encoding="utf-8"?>\n'
    if 'rotate' in tok:
        return head + ('<rotate %s\n    android:duration="%d"\n    android:fromDegrees="0"\n    android:toDegrees="360"'
                       '\n    android:pivotX="50%%"\n    android:pivotY="50%%"\n    android:repeatCount="infinite"\n'
                       '    android:interpolator="@android:anim/linear_interpolator" />\n' % (ANDROID, ms * 3))
    if re.search(r'shake|shark', name):
        return head + ('<translate %s\n    android:duration="%d"\n    android:fromXDelta="0"\n    android:toXDelta="10"'
                       '\n    android:interpolator="@android:anim/cycle_interpolator" />\n' % (ANDROID, ms))
    side = next((t for t in tok if t in ('left', 'right', 'top', 'bottom')), None)
    if side:
        axis, far = {'left': ('X', '-100%'), 'right': ('X', '100%'), 'top': ('Y', '-100%'),
                     'bottom': ('Y', '100%')}[side]
        a, b = (far, '0') if 'in' in tok else ('0', far)
        return head + ('<translate %s\n    android:duration="%d"\n    android:from%sDelta="%s"\n'
                       '    android:to%sDelta="%s" />\n' % (ANDROID, ms, axis, a, axis, b))
    a, b = ('0', '1') if 'out' not in tok else ('1', '0')
    return head + '<alpha %s\n    android:duration="%d"\n    android:fromAlpha="%s"\n    android:toAlpha="%s" />\n' % (
        ANDROID, ms, a, b)


def add_values(fname, entries):
    """Appends entries (XML text) to values/fname, creating it if needed."""
    if not entries:
        return
    path = os.path.join(RES, 'values', fname)
    old = open(path).read() if os.path.exists(path) else \
        '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n</resources>\n'
    i = old.rindex('</resources>')
    with open(path, 'w') as f:
        f.write(old[:i] + ''.join(entries) + old[i:])


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write(text)


# ---------------------------------------------------------------- main
def main():
    srcs = java_sources()
    refs = defaultdict(set)
    for s in srcs:
        for m in REF.finditer(s.t):
            refs[m.group(1)].add(m.group(2))
    have = defined([RES])
    aar = defined(sorted(glob.glob(BASE + '/target/aar/*/res')))
    aar['style'].discard('AppTheme')    # Bugly's AppTheme is no AppCompat theme: the app's own comes first
    missing = lambda kind, names=None: sorted(n for n in (names or refs[kind])
                                              if n not in have[kind] and (kind == 'layout' or n not in aar[kind]))
    count = {}
    strings = refs['string'] | have['string'] | aar['string']
    fmts = string_formats(srcs)
    new = missing('string')
    add_values('strings.xml', ['    <string name="%s">%s</string>\n' % (n, string_text(n, fmts.get(n, [])))
                               for n in new])
    count['string'] = len(new)

    views, parents, inside, owned = layouts_of_ids(srcs)
    clicked = clickables(srcs)
    new = missing('layout')
    for n in new:
        write(os.path.join(RES, 'layout', n + '.xml'),
              layout_xml(n, views.get(n, {}), strings, parents, inside, owned, clicked))
        have['id'].update(views.get(n, {}))
    count['layout (new or rewritten)'] = len(new)
    if new and 'resgen_image' not in have['drawable']:
        write(os.path.join(RES, 'drawable/resgen_image.xml'),
              '<?xml version="1.0" encoding="utf-8"?>\n<shape %s\n    android:shape="oval">\n'
              '    <solid android:color="#FF78909C" />\n    <size android:width="24dp" android:height="24dp" />\n'
              '</shape>\n' % ANDROID)
    new = missing('id')
    add_values('ids.xml', ['    <item type="id" name="%s" />\n' % n for n in new])
    count['id (ids.xml)'] = len(new)

    for kind, fname, fmt in (
            ('color', 'colors.xml', lambda n: '    <color name="%s">%s</color>\n' % (n, color_value(n))),
            ('dimen', 'dimens.xml', lambda n: '    <dimen name="%s">%s</dimen>\n' % (n, dimen_value(n))),
            ('style', 'styles.xml', style_xml),
            ('attr', 'attrs.xml', lambda n: '    <attr name="%s" format="reference" />\n' % n)):
        names = refs[kind] | ({'AppTheme'} if kind == 'style' else set())
        new = missing(kind, names)
        add_values(fname, [fmt(n) for n in new])
        count[kind] = len(new)
    for kind, size in (('drawable', 24), ('mipmap', 48)):
        new = missing(kind)
        for n in new:
            os.makedirs(os.path.join(RES, kind), exist_ok=True)
            big = kind == 'mipmap' or re.search(r'^(bg|empty|scan|pic|loading|mine_head)|launcher|default', n)
            png(os.path.join(RES, kind, n + '.png'), n, 48 if big else size)
        count[kind] = len(new)
    new = missing('anim')
    for n in new:
        write(os.path.join(RES, 'anim', n + '.xml'), anim_xml(n))
    count['anim'] = len(new)
    other = sorted(k for k in refs if k not in ('string', 'layout', 'id', 'color', 'dimen', 'style', 'attr',
                                                 'drawable', 'mipmap', 'anim') and missing(k))
    print('written: ' + ', '.join('%s %d' % kv for kv in count.items()) +
          ('; NOT handled: ' + ', '.join('R.%s.%s' % (k, n) for k in other for n in missing(k)) if other else ''))


if __name__ == '__main__':
    main()
    import manifest
    manifest.main()
