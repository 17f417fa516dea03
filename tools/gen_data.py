"""Writes the game's data files under src/main/resources from the content modules beside it.

Run from the repository root: python3 tools/gen_data.py
Each content module defines STREAMS, a dict from loader stream number to bytes (the 'r' pack,
read in order by GameApp.loadResources after ScriptEngine.load takes stream 0), and FILES, a
dict from resource path (e.g. 'p/5') to bytes.
"""
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

import gen_items
import gen_world
import gen_story
import gen_media

STREAM_COUNT = 25
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def main():
    streams = {}
    files = {}
    for module in (gen_items, gen_world, gen_story, gen_media):
        for n, data in getattr(module, 'STREAMS', {}).items():
            assert n not in streams, 'stream %d written twice' % n
            streams[n] = data
        for path, data in getattr(module, 'FILES', {}).items():
            assert path not in files, path + ' written twice'
            files[path] = data
    for n in range(STREAM_COUNT):
        assert n in streams, 'stream %d missing' % n
        files['r/%d' % n] = streams[n]
    for path, data in sorted(files.items()):
        full = os.path.join(OUT, path)
        os.makedirs(os.path.dirname(full), exist_ok=True)
        with open(full, 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
