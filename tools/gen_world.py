"""Content module (filled in by its owner)."""
STREAMS = {}
FILES = {}
