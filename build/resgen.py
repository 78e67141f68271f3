#!/usr/bin/env python3
"""Developer tool: writes every Android resource that the Java code (src/main/java, stubs/java) refers to
and src/main/res lacks, in its plainest working form, then rewrites the manifest (build/manifest.py).
Resources already in src/main/res or in an unpacked AAR (target/aar/*/res) are left alone, so re-running
only adds new names and hand-written files stay; only layouts that still carry the MARK line are written
again (so that they take up views that new classes look up).  Usage: build/resgen.py   (then build/resources.sh)
- string: the name as a phrase, with %s/%d placeholders where the code formats it
- layout: a vertical LinearLayout holding, for each id the code looks up in it, a view of the class the
  code casts it to or stores it in (else guessed from what the code calls on it, else from the id's name;
  a section list's convertHead binds its header layout, convert its row layout), each with a place and a
  size on a 1080x1920 screen: the title bar first (its own ids stay in its layout), a select bar (a panel)
  at the bottom; a screen's lists, pages and fragment containers share the height the rest leaves (weight),
  elsewhere a list is as high as its rows, a pager 480dp, a banner 180dp; a screen whose views pass the
  bottom scrolls under its title bar; a view inside the group the code looks it up in or whose name it
  shares; a list's row (item_*, not grids) and a group the code sets a click listener on lay their parts
  side by side: the picture at the start, the texts stacked in the room between (the name first), check
  box, switch and buttons at the end (a tapped group 48dp high with a label; in a row, the one tapped group
  that holds nothing else is the row itself); a grid cell its picture on top; thumbnails with a size; a
  switch its label (android:text) on its line; a screen's own buttons and fields full-width; tab bars 56dp
  high with dark titles; a view starts hidden (gone) when the code shows it only in a mode (VISIBLE under a
  select/edit/choose/manage/multi condition, or a flag handed to a method so named, hidden otherwise), hides
  it wherever it looks it up and never shows it, or looks it up only in a list's rows while it lands in a
  screen's layout
- id: ids no layout declares go to values/ids.xml
- drawable, mipmap: a small PNG, one solid circle or rounded square, coloured by name and state
- color, dimen, style, anim: picked from the name"""
import glob, hashlib, os, re, struct, sys, zlib
from collections import defaultdict
from xml.sax.saxutils import escape, quoteattr

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import texts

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


METHOD = re.compile(r'(?:public|protected|private)[^;{}()=]*?\b(\w+)\s*\([^()]*\)\s*(?:throws[^{;]*)?\{')


def layouts_of_ids(srcs):
    """layout -> {id: [(strength, class)]}: which views each layout must hold; id -> class of its parent."""
    classes = {s.cls: s for s in srcs}
    own, content, delegated, handed, found, parents = {}, {}, defaultdict(set), defaultdict(list), [], {}
    inside, owns, seen, rows = {}, {}, defaultdict(set), defaultdict(list)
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
        section = re.search(r'\bsuper\s*\(\s*R\.layout\.(\w+)\s*,\s*R\.layout\.(\w+)', s.t)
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
            if section and where is mine:   # a section list: convertHead binds the header, convert the row
                meth = [x.group(1) for x in METHOD.finditer(s.t, 0, m.start())    # the class's own methods
                        if s.t.count('{', 0, x.start()) - s.t.count('}', 0, x.start()) == 1][-1:]
                where = {'convertHead': [section.group(2)], 'convert': [section.group(1)]}.get(
                    meth[0] if meth else '', where)
            found += [(lay, m.group(2), view_type(s, m.start(), m.group(2)), weak) for lay in where]
            for lay in where:
                seen[(lay, m.group(2))].add(s)
                if not weak:
                    rows[(lay, m.group(2))].append(row_ref(s, c))
        # (RelativeLayout.LayoutParams) v.getLayoutParams() needs v inside a RelativeLayout
        for m in re.finditer(r'\((\w+)\.LayoutParams\)\s*(?:[\w$]+\.)*([\w$]+)\s*\.\s*getLayoutParams',
                             s.t):
            a = re.search(r'\b%s\s*=\s*[^;]*?R\.id\.(\w+)' % re.escape(m.group(2)), s.t)
            if a:
                parents[a.group(1)] = m.group(1)
    placed = {vid for _, vid, _, weak in found if not weak}
    hidden = defaultdict(set)
    for lay, vid, typ, weak in found:
        if not weak or vid not in placed:
            views[lay][vid].append(typ)
    for (lay, vid), ss in seen.items():
        # a view of a list's rows (looked up only through a row's holder) that landed in a screen's layout
        row = lay.startswith(('activity', 'fragment')) and rows[(lay, vid)] and all(rows[(lay, vid)])
        if row or any(start_hidden(x, vid) for x in ss):
            hidden[lay].add(vid)
    # a view of a class that inflates its own layout brings that layout's ids along
    owned = dict((cls, {v for lay in lays for v in views.get(lay, {})}) for cls, lays in owns.items())
    return views, parents, inside, owned, hidden


def row_ref(s, c):
    """True when call c looks a view up in a list's row: through a row holder, or in the row view that an item
    click or a row binding is handed."""
    if not c:
        return False
    if c[1] and c[1] != ')' and (s.decl_type(c[1]) or '').endswith('ViewHolder'):
        return True
    var = c[1] if c[0] == 'findViewById' else c[3][0][1] if c[0] == '$' and len(c[3]) > 1 else None
    if not var or not re.fullmatch(r'[\w$]+', var):
        return False
    decl = [m.start() for m in re.finditer(r'\bView\s+%s\b' % re.escape(var), s.t[:c[2]])]
    method = decl and s.call(decl[-1])   # the method whose parameter it is
    return bool(method and re.match(r'onItem\w*Click|getView$|convert|onBindViewHolder', method[0]))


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


# ---------------------------------------------------------------- shown or hidden at start
MODE = re.compile(r'select|Select|SELECT|edit|Edit|choose|Choose|[mM]ulti|[mM]anage|Mode\b|MODE')


def matching(t, i, open_c, close_c):
    """Index of the bracket that opens the one closing at i (walking back)."""
    depth = 0
    while i >= 0:
        if t[i] == close_c:
            depth += 1
        elif t[i] == open_c:
            depth -= 1
            if depth == 0:
                return i
        i -= 1
    return -1


def if_before(t, i):
    """The condition of `if (cond)` ending just before i (spaces skipped), else None."""
    j = i - 1
    while j >= 0 and t[j].isspace():
        j -= 1
    if j < 0 or t[j] != ')':
        return None
    k = matching(t, j, '(', ')')
    return t[k + 1:j] if k > 0 and re.search(r'\bif\s*$', t[max(0, k - 10):k]) else None


def conditions(t, p):
    """(condition, sign) of the ifs around position p, innermost first: sign -1 in an else branch."""
    out, i = [], p
    start = max(t.rfind(';', 0, p), t.rfind('{', 0, p), t.rfind('}', 0, p))
    seg = t[start + 1:p]
    m = re.match(r'\s*if\s*(\(.*\))\s*(?:[\w$]+\s*\.\s*)?$', seg, re.S)
    if m:
        out.append((m.group(1)[1:-1], 1))
    elif re.match(r'\s*else\s*$', seg) and t[start] == '}':
        k = matching(t, start, '{', '}')
        c = if_before(t, k)
        if c is not None:
            out.append((c, -1))
    for _ in range(3):       # the blocks around it
        depth, j = 0, i - 1
        while j >= 0:
            if t[j] == '}':
                depth += 1
            elif t[j] == '{':
                if depth == 0:
                    break
                depth -= 1
            j -= 1
        if j < 0:
            break
        c = if_before(t, j)
        if c is not None:
            out.append((c, 1))
        elif re.search(r'\belse\s*$', t[max(0, j - 10):j]):
            e = t.rfind('}', 0, j)
            c = if_before(t, matching(t, e, '{', '}')) if e > 0 else None
            if c is not None:
                out.append((c, -1))
        else:
            break
        i = j
    return out


def mode_of(cond, sign):
    """+1 if cond is true in a mode (select, edit, ...), -1 if it is true outside it, 0 if it tells nothing."""
    m = MODE.search(cond)
    if not m or '||' in cond or '&&' in cond:
        return 0
    neg = cond.strip().startswith('!') or re.search(r'==\s*false|!=\s*true', cond)
    return -sign if neg else sign


def start_hidden(s, vid):
    """True when the code in s shows the view only in a mode (select, edit, ...), or hides it when it looks it up
    and never shows it; None when it cannot tell."""
    t, e = s.t, re.escape(vid)
    # (kind, position, mode sign of the statement or None): kind 'show', 'hide', or 'when' (shown when cond)
    acts, lookups = [], {}    # lookups: position -> hidden right where it is looked up
    for m in re.finditer(r'R\.id\.%s\b' % e, t):
        c = s.call(m.start())
        if c and c[0] in ('$', 'findViewById'):
            lookups[m.start()] = False
        if c and c[0] == '$' and len(c[3]) > 1:
            k = next((i for i, a in enumerate(c[3]) if a[0] <= m.start() < a[0] + len(a[1])), None)
            if k is not None and len(c[3]) > k + 1 and re.search(r'GONE|INVISIBLE', c[3][k + 1][1]):
                lookups[m.start()] = True
        if c and c[0] in ('setGone', 'setVisible') and len(c[3]) > 1 and c[3][0][0] <= m.start() < c[3][0][0] + \
                len(c[3][0][1]):
            x = c[3][1][1]
            shown = {'true': c[0] == 'setVisible', 'false': c[0] == 'setGone'}.get(x)
            acts.append((('show' if shown else 'hide'), m.start(), None) if shown is not None else
                        ('when', m.start(), (x, 1 if c[0] == 'setVisible' else -1)))
    names = set()
    for m in re.finditer(r'([\w$]+)\s*=\s*[^;=]*?R\.id\.%s\b' % e, t):
        var = m.group(1)
        if var not in ('view', 'v', 'convertView', 'itemView', 'holder', 'helper') and not re.search(
                r'\b%s\s*=\s*[^;=]*?R\.id\.(?!%s\b)\w+' % (re.escape(var), e), t):
            names.add(var)
            if re.search(r'\b%s\s*\.\s*setVisibility\s*\([^;]*?(GONE|INVISIBLE)' % re.escape(var), t[m.end():m.end() + 300]):
                lookups[t.index('R.id.' + vid, m.start())] = True
    calls = [r'R\.id\.%s\s*\)\s*\)?\s*\.\s*setVisibility\s*\(' % e] + \
            [r'(?<![\w$.])%s\s*\.\s*setVisibility\s*\(' % re.escape(v) for v in names]
    for rx in calls:
        for m in re.finditer(rx, t):
            arg = s.args(m.end() - 1)
            arg = arg[0][1] if arg else ''
            show, hide = re.search(r'(?<!IN)VISIBLE', arg), re.search(r'GONE|INVISIBLE', arg)
            if show and hide:
                q = arg.split('?')
                if len(q) == 2:
                    acts.append(('when', m.start(), (q[0], 1 if re.search(r'(?<!IN)VISIBLE', q[1].split(':')[0])
                                                     else -1)))
                else:
                    return None
            elif show or hide:
                acts.append(('show' if show else 'hide', m.start(), None))
            else:
                return None
    if all(k == 'hide' for k, p, c in acts):    # never shown: hidden wherever it is looked up
        return bool(lookups) and all(lookups.values()) or None
    votes = set()
    for k, p, when in acts:
        conds = [when] if when else [(c, sgn * (1 if k == 'show' else -1)) for c, sgn in conditions(t, p)]
        # a bare flag tells by the name of the method it is handed to (showSelectedView(boolean flag))
        meth = [x.group(1) for x in METHOD.finditer(t, 0, p)][-1:]
        conds = [(c + ' ' + meth[0] if meth and re.fullmatch(r'\s*!?\s*\w+\s*', c) else c, sgn) for c, sgn in conds]
        for c, sgn in conds:
            v = mode_of(c, sgn)
            if v:
                votes.add(v)
                break
    return True if votes == {1} else None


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


def label(vid, strings, layout=None):
    t = texts.text_for(layout or '', vid)    # the text worked out from the code ('' where the code sets it)
    if t is not None:
        return escape(t)
    bare = re.sub(r'^(tv|txt|text|btn|button|ibtn|cb|rb|et|title|layout|ll|rl|fl|lay|lt|item)_', '', vid)
    bare = re.sub(r'_(layout|ll|rl|container|layer)$', '', bare)
    return next(('@string/' + n for n in (bare, vid) if n in strings), escape(words(bare)))


def view_xml(vid, cls, strings, indent='    ', children='', nested=False, grid=False, clicked=False, tall=False,
             grow=False, gone=False, layout=None):
    """grow: True for a screen's main list or page (the height left), 'parent' for the list of a pull-to-refresh
    layout (its height)."""
    simple = cls.split('.')[-1].split('$')[-1]
    fill = FILL.search(cls) or cls == 'FrameLayout' and re.search(r'frame|content', vid)
    big = fill or BIG.search(cls) or children and not is_group(vid, cls)
    wide = big or children or re.search(r'Layout|Group|Bar$|Panel|Card|Toolbar|Tab|Header|Footer', simple) and \
        simple != 'ProgressBar'
    # elsewhere a list is as high as its rows; a pager cannot measure its pages, a banner is a strip
    a = ['android:id="@+id/%s"' % vid, 'android:layout_width="%s"' % ('match_parent' if wide else 'wrap_content'),
         'android:layout_height="%s"' % ('0dp' if grow is True else 'match_parent' if grow else
                                          '180dp' if big and 'Banner' in cls else
                                          '480dp' if FILL.search(cls) else 'wrap_content')]
    if grow is True:
        a.append('android:layout_weight="1"')
    if gone:
        a.append('android:visibility="gone"')
    text = label(vid, strings, layout)
    own = not nested and layout and layout.startswith(('activity', 'fragment'))   # a screen's own view
    if is_group(vid, cls) and clicked:   # a row the user taps: a finger's height and a word
        a += ['android:minHeight="48dp"', 'android:gravity="center_vertical"', 'android:paddingStart="16dp"',
              'android:paddingEnd="16dp"']
        if text and 'android:text=' not in children:
            children = '%s    <TextView\n%s        android:layout_width="wrap_content"\n%s        ' \
                       'android:layout_height="wrap_content"\n%s        android:layout_gravity="center_vertical"\n' \
                       '%s        android:text=%s />\n' % ((indent,) * 5 + (quoteattr(text),)) + children
    if simple in ('EditText', 'AutoCompleteTextView') or simple.endswith('EditText'):
        a += ['android:hint=%s' % quoteattr(text)] if text else []
        if own:
            a[1] = 'android:layout_width="match_parent"'    # a screen's own field: the screen's width
    elif simple in ('TextView', 'Button', 'CheckBox', 'RadioButton', 'Switch', 'CheckedTextView') or \
            simple.endswith(('TextView', 'Button')) and 'Image' not in simple:
        a += ['android:text=%s' % quoteattr(text)] if text else []
        if 'Switch' in simple and not nested:    # its label at the start, the switch at the end of the line
            a[1] = 'android:layout_width="match_parent"'
            if text:    # a line of its own, a finger's height, off the screen's edges
                a[2] = 'android:layout_height="56dp"'
                a += ['android:paddingStart="16dp"', 'android:paddingEnd="16dp"']
        if clicked and simple in ('TextView', 'CheckedTextView'):
            a += ['android:minHeight="48dp"', 'android:gravity="center_vertical"']
        if simple == 'Button' and own:
            a[1] = 'android:layout_width="match_parent"'    # a screen's entry or action: a full-width line
    elif 'Image' in simple or simple.endswith(('Photo', 'PhotoView')):
        if simple.endswith('ImageView') and THUMB.search(vid):   # a thumbnail: its placeholder may be a colour
            a[1:3] = ['android:layout_width="%s"' % ('match_parent' if grid else '48dp'),
                      'android:layout_height="%s"' % ('100dp' if grid else '48dp')]
            a.append('android:scaleType="centerCrop"')
        elif clicked:
            a[1:3] = ['android:layout_width="48dp"', 'android:layout_height="48dp"']
            a += ['android:padding="12dp"'] + (['android:contentDescription=%s' % quoteattr(text)] if text else [])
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


def part(vid, cls, clicked, grid):
    """Where a view stands in a row: 'start' (its picture), 'mid' (texts), 'end' (check box, switch, buttons),
    'below' (a list or a page under the row)."""
    simple = cls.split('.')[-1].split('$')[-1]
    if BIG.search(cls) or FILL.search(cls) or 'TitleBackLayout' in cls:
        return 'below'
    if re.search(r'CheckBox|RadioButton|Switch|Toggle', simple):
        return 'end'
    if is_group(vid, cls):
        return 'end' if vid in clicked else 'mid'
    if 'Image' in simple or simple.endswith(('Photo', 'PhotoView')):
        return 'start' if THUMB.search(vid) and 'Button' not in simple else 'end'
    if simple.endswith('Button') or vid in clicked:
        return 'end'
    return 'mid'


def in_row(vid, cls):
    """Order of the texts in a row: the name first, bars last."""
    return 0 if re.search(r'name|title', vid) and not is_group(vid, cls) else 2 if re.search(r'Bar$', cls) else 1


def row_xml(parts, indent, pad):
    """parts: (place, xml maker taking an indent). The parts side by side: pictures, then the texts stacked in
    the room left, then the controls."""
    i2, i3 = indent + '    ', indent + '        '
    start = ''.join(f(i2) for p, f in parts if p == 'start')
    mid = ''.join(f(i3) for p, f in parts if p == 'mid')
    end = ''.join(f(i2) for p, f in parts if p == 'end')
    room = ('%s<LinearLayout\n%s    android:layout_width="0dp"\n%s    android:layout_height="wrap_content"\n'
            '%s    android:layout_weight="1"\n%s    android:paddingStart="12dp"\n%s    android:paddingEnd="12dp"\n'
            '%s    android:orientation="vertical">\n%s%s</LinearLayout>\n' % ((i2,) * 7 + (mid, i2))) if mid else \
        ('%s<Space\n%s    android:layout_width="0dp"\n%s    android:layout_height="0dp"\n'
         '%s    android:layout_weight="1" />\n' % ((i2,) * 4))
    padding = ('\n%s    android:minHeight="56dp"\n%s    android:paddingStart="16dp"\n%s    android:paddingEnd="16dp"'
               % ((indent,) * 3)) if pad else ''
    return ('%s<LinearLayout\n%s    android:layout_width="match_parent"\n%s    android:layout_height="wrap_content"\n'
            '%s    android:gravity="center_vertical"\n%s    android:orientation="horizontal"%s>\n%s%s%s%s</LinearLayout>\n'
            % ((indent,) * 5 + (padding, start, room, end, indent)))


def layout_xml(name, ids, strings, parents, inside=None, owned=None, clicked=(), hidden=()):
    items = [(vid, pick(types)) for vid, types in ids.items()]
    # ids that a custom view of this layout finds in its own layout (the title bar's) stand there, not here
    theirs = set().union(*[(owned or {}).get(cls, set()) for vid, cls in items]) if items else set()
    items = [i for i in items if i[0] not in theirs]
    # the title bar on top, a bar of actions (the select bar) at the bottom
    items.sort(key=lambda i: 0 if 'TitleBackLayout' in i[1] else 3 if re.search(r'Panel$', i[1]) and 'top' not in i[0]
               else 1 if re.search(r'Panel$', i[1]) else 2)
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
        kids = ''.join(view_xml(v, c, strings, '        ', '', True, grid, False, False,
                                'parent' if not re.search(r'Header|Footer', c) else False, v in hidden, name)
                       for v, c in inner)
    up = nesting(items, inside or {}, clicked)
    full = name.startswith(('activity', 'fragment'))
    row = name.startswith('item_') and not grid     # a list's row: its parts side by side
    if row:
        # the one group the user taps that holds nothing else is the row itself: the other parts go in it
        empty = [v for v, c in items if v not in up and v in clicked and is_group(v, c) and v not in up.values()]
        if len(empty) == 1:
            for v, c in items:
                if v != empty[0] and v not in up and part(v, c, clicked, grid) != 'below':
                    up[v] = empty[0]
    tall = full and sum(height(v, c, grid) + (48 if v in clicked and is_group(v, c) else 0)
                        for v, c in items) > 1800
    # a screen's lists and pages take the height its other views leave (one shows at a time, or they share it)
    grow = {v for v, c in items if full and not tall and v not in up and (
        BIG.search(c) and not re.search(r'Banner', c) or FILL.search(c) or
        c == 'FrameLayout' and re.search(r'frame|content', v))}
    if grid:     # a grid cell: its picture on top
        items.sort(key=lambda i: 0 if part(i[0], i[1], clicked, grid) == 'start' else 1)

    def one(vid, cls, indent, top=False):
        mine = [(v, c) for v, c in items if up.get(v) == vid]
        box = lambda v, c, ind: re.sub(   # a box in a row the user taps shows the row's choice; the row takes the tap
            r'( />\n)$', '\n%s    android:clickable="false"\n%s    android:focusable="false"\\1' % (ind, ind),
            one(v, c, ind)) if vid in clicked and re.search(r'CheckBox|RadioButton|Switch', c) and \
            v not in clicked else one(v, c, ind)
        if vid in clicked and mine and is_group(vid, cls):   # a row the user taps: its parts side by side
            parts = [(part(v, c, clicked, grid), (lambda v, c: lambda ind: box(v, c, ind))(v, c))
                     for v, c in sorted(mine, key=lambda i: in_row(*i))]
            if not any(p == 'mid' and ' android:text=' in f('') for p, f in parts):   # its word
                text = label(vid, strings, name)
                parts[:0] = [('mid', lambda ind: '%s<TextView\n%s    android:layout_width="wrap_content"\n%s    '
                              'android:layout_height="wrap_content"\n%s    android:text=%s />\n'
                              % (ind, ind, ind, ind, quoteattr(text)))] if text else []
            inner = row_xml([p for p in parts if p[0] != 'below'], indent + '    ', False) + \
                ''.join(f(indent + '    ') for p, f in parts if p == 'below')
        else:
            inner = ''.join(box(v, c, indent + '    ') for v, c in mine)
        if refresh and vid == refresh[0]:
            inner = re.sub(r'(?m)^        ', indent + '    ', kids)
        g = True if vid in grow else False
        if vid in parents:   # wrapped in the parent class whose LayoutParams the code expects
            size = re.findall(r'android:layout_(?:height|weight)="[^"]*"',    # (none while its view is hidden)
                              view_xml(vid, cls, strings, grid=grid, grow=g)) if vid not in hidden else \
                ['android:layout_height="wrap_content"']
            return '%s<%s\n%s    android:layout_width="%s"\n%s    %s>\n%s%s</%s>\n' % (
                indent, parents[vid], indent, 'match_parent' if not row or g else 'wrap_content', indent,
                ('\n%s    ' % indent).join(size),
                view_xml(vid, cls, strings, indent + '    ', inner, True, grid, vid in clicked, tall,
                         'parent' if g else False, vid in hidden, name), indent, parents[vid])
        return view_xml(vid, cls, strings, indent, inner, not top, grid, vid in clicked, tall, g, vid in hidden,
                        name)

    top = [i for i in items if i[0] not in up]
    if row:
        parts = [(part(v, c, clicked, grid), (lambda v, c: lambda ind: one(v, c, ind))(v, c))
                 for v, c in sorted(top, key=lambda i: in_row(*i))]
        body = (parts[0][1]('    ') if len(parts) == 1 else row_xml([p for p in parts if p[0] != 'below'], '    ', True)
                + ''.join(f('    ') for p, f in parts if p == 'below'))
    elif tall:     # the title bar stays, the rest scrolls
        head = [i for i in top if 'TitleBackLayout' in i[1]]
        rest = ''.join(one(v, c, '            ', True) for v, c in top if (v, c) not in head)
        body = ''.join(one(v, c, '    ', True) for v, c in head) + (
            '    <ScrollView\n        android:layout_width="match_parent"\n        android:layout_height="0dp"\n'
            '        android:layout_weight="1"\n        android:fillViewport="true">\n\n        <LinearLayout\n'
            '            android:layout_width="match_parent"\n            android:layout_height="wrap_content"\n'
            '            android:orientation="vertical">\n\n%s        </LinearLayout>\n    </ScrollView>\n' % rest)
    else:
        body = ''.join(one(v, c, '    ', True) for v, c in top)
    full = full or 'layout_weight' in body and not row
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
# the same hues, darker (800 shades): selected/"on" pictures, light text stays readable on them
ON_PALETTE = ['#C62828', '#AD1457', '#6A1B9A', '#4527A0', '#283593', '#1565C0', '#0277BD', '#00695C',
              '#2E7D32', '#558B2F', '#D84315', '#4E342E', '#37474F', '#EF6C00', '#9E9D24', '#00838F']
FILE_TYPES = {'folder': '#FFA000', 'unknown': '#9E9E9E', 'bt': '#3949AB', 'video': '#8E24AA', 'word': '#1E88E5',
              'pdf': '#E53935', 'txt': '#546E7A', 'zip': '#6D4C41', 'apk': '#C0CA33', 'xls': '#43A047',
              'ppt': '#F4511E', 'pic': '#00ACC1', 'audio': '#D81B60', 'hard_disk': '#00897B', 'share': '#212121'}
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
    if name.startswith('file_icon_') and name[10:] in FILE_TYPES:   # each file type its own colour
        return FILE_TYPES[name[10:]]
    c = named or PALETTE[h(key, len(PALETTE))]
    if state == 'on':   # a darker colour of its own, apart from the plain and the off picture
        return mix(named, '#000000', 0.4) if named else ON_PALETTE[(h(key, len(PALETTE)) + 8) % len(ON_PALETTE)]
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

    views, parents, inside, owned, hidden = layouts_of_ids(srcs)
    clicked = clickables(srcs)
    new = missing('layout')
    for n in new:
        write(os.path.join(RES, 'layout', n + '.xml'),
              layout_xml(n, views.get(n, {}), strings, parents, inside, owned, clicked, hidden.get(n, set())))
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
