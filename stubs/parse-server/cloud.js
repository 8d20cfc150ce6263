// Cloud code of the Parse backend stand-in (start passes it to parse-server). parse-server 8's
// PostgreSQL adapter skips a key's other constraints after {"$ne": null}, so the app's grouped-POI
// query ("genre" not null and matching a POIGenre query) would match every genre. A pointer that
// matches a query is never null, so that $ne is dropped before the query runs.
Parse.Cloud.beforeFind('POI', request => {
  const json = request.query.toJSON();
  let changed = false;
  for (const constraint of Object.values(json.where || {})) {
    if (constraint && constraint.$ne === null && constraint.$inQuery) {
      delete constraint.$ne;
      changed = true;
    }
  }
  if (changed) return Parse.Query.fromJSON('POI', json);
});

// A Mongo-backed Parse server reads equality on an array column as "the array holds it"; the
// PostgreSQL adapter answers it with an error. The app's synonym lookup is such an equality, so
// it is turned into the $all form that PostgreSQL answers.
Parse.Cloud.beforeFind('Synonym', request => {
  const json = request.query.toJSON();
  if (typeof (json.where || {}).synonym !== 'string') return;
  json.where.synonym = {$all: [json.where.synonym]};
  return Parse.Query.fromJSON('Synonym', json);
});
