"""Helpers shared by the data generator modules: big-endian writers as DataInputStream reads them."""
import struct


class Writer:
    """Accumulates bytes in the order a DataInputStream reads them."""

    def __init__(self):
        self.buffer = bytearray()

    def byte(self, v):
        self.buffer += struct.pack('>b', v)
        return self

    def ubyte(self, v):
        self.buffer += struct.pack('>B', v)
        return self

    def short(self, v):
        self.buffer += struct.pack('>h', v)
        return self

    def int(self, v):
        self.buffer += struct.pack('>i', v)
        return self

    def utf(self, s):
        data = s.encode('utf-8')  # modified UTF-8 equals UTF-8 for text without NUL or astral chars
        self.buffer += struct.pack('>H', len(data)) + data
        return self

    def raw(self, data):
        self.buffer += bytes(data)
        return self

    def bytes(self):
        return bytes(self.buffer)


def text_table(lines):
    """A TextTable stream: a short count, then each line as readUTF reads it."""
    w = Writer().short(len(lines))
    for line in lines:
        w.utf(line)
    return w.bytes()
