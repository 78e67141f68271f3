#!/usr/bin/env python3
"""Developer tool: finds which files of src/main/java (and stubs/java) do not compile yet and writes them as the
compiler's exclusion list in pom.xml (between <!--EXCLUDES--> markers). Run after `mvn generate-sources`.
Usage: build/excludes.py [--keep]   (--keep starts from the current list instead of from nothing)"""
import os, re, subprocess, sys, tempfile
base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(base)
cpf = '/tmp/smartpan-cp.txt'
subprocess.run(['mvn', '-B', '-ntp', '-q', 'dependency:build-classpath', '-Dmdep.outputFile=' + cpf], check=True,
               stdout=subprocess.DEVNULL)
cp = ':'.join(['target/classes'] + [p for p in open(cpf).read().strip().split(':') if not p.endswith('.aar')])
def files(d):
    return sorted(os.path.join(r, f) for r, _, fs in os.walk(d) for f in fs if f.endswith('.java'))
roots = ('src/main/java/', 'stubs/java/')
main = files('src/main/java') + files('stubs/java')
other = files('target/generated-sources/r')
pom = open('pom.xml').read()
m = re.search(r'(<!--EXCLUDES-->)(.*?)(\n\s*</excludes>)', pom, re.S)
excluded = set()
if '--keep' in sys.argv:
    excluded = {r + x for x in re.findall(r'<exclude>(.*?)</exclude>', m.group(2)) for r in roots if os.path.exists(r + x)}
out = tempfile.mkdtemp()
while True:
    srcs = [f for f in main if f not in excluded] + other
    with open(out + '/args', 'w') as a:
        a.write('\n'.join(srcs))
    r = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-proc:none', '--release', '17', '-encoding', 'UTF-8',
                        '-cp', cp, '-d', out + '/c', '@' + out + '/args'], capture_output=True, text=True)
    bad = {os.path.relpath(p, base) for p in re.findall(r'^(\S+\.java):\d+: error', r.stderr, re.M)}
    bad_main = {b for b in bad if b.startswith(roots)}
    if r.returncode == 0:
        break
    if not bad_main:
        print(r.stderr[-5000:]); sys.exit('errors outside src/main/java')
    excluded |= bad_main
    print('excluded', len(excluded), file=sys.stderr)
items = ''.join('\n            <exclude>%s</exclude>' % x.split('/java/', 1)[1] for x in sorted(excluded))
pom = pom[:m.start()] + m.group(1) + items + m.group(3) + pom[m.end():]
open('pom.xml', 'w').write(pom)
print('%d of %d files (src/main/java and stubs/java) excluded' % (len(excluded), len(main)))
