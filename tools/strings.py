#!/usr/bin/env python3
"""Builds src/main/resources/strings.dat from src/main/strings/*.txt.

Each .txt file is one locale (its name without .txt, e.g. en.txt); each of its lines is
"index<TAB>text", with \\n for a new line. The file holds the layout AppContext.loadStringTable
reads: signature 64178, the string count and the locale count as unsigned shorts, then each locale
as a UTF name and the offset of its table after the locale list, then the tables, each as a run of
UTF strings. The first locale is the fallback.
"""
import glob, os, struct

def utf(text):
    data = text.encode('utf-8')  # modified UTF-8 differs only for NUL and non-BMP, which are not used
    return struct.pack('>H', len(data)) + data

top = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
files = sorted(glob.glob(os.path.join(top, 'src/main/strings/*.txt')), key=lambda f: not f.endswith('/en.txt'))
tables = []
for path in files:
    texts = {}
    for line in open(path, encoding='utf-8'):
        line = line.rstrip('\n')
        if line and not line.startswith('#'):
            index, text = line.split('\t', 1)
            texts[int(index)] = text.replace('\\n', '\n')
    tables.append((os.path.basename(path)[:-4], texts))
count = max(max(t) for _, t in tables) + 1
blobs = [b''.join(utf(texts.get(i, '')) for i in range(count)) for _, texts in tables]
out = struct.pack('>HHH', 64178, count, len(tables))
offset = 0
for (name, _), blob in zip(tables, blobs):
    out += utf(name) + struct.pack('>i', offset)
    offset += len(blob)
out += b''.join(blobs)
open(os.path.join(top, 'src/main/resources/strings.dat'), 'wb').write(out)
